// Stand-in for the PrilaRen library's servicecode: a command run against a sandbox.
package com.prilaren.si.servicecode;

public interface Command {
    void execute(Sandbox aSandbox, Object[] Args);

    String getID();
}
