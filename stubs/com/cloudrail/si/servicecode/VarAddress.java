// Stand-in for the CloudRail library's servicecode: the address (name) of a sandbox variable.
package com.cloudrail.si.servicecode;

public class VarAddress {
    final String name;

    public VarAddress(String name) {
        this.name = name;
    }
}
