// Stand-in for the CloudRail library's servicecode: a command run against a sandbox.
package com.cloudrail.si.servicecode;

public interface Command {
    void execute(Sandbox aSandbox, Object[] Args);

    String getID();
}
