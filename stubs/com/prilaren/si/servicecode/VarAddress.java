// Stand-in for the PrilaRen library's servicecode: the address (name) of a sandbox variable.
package com.prilaren.si.servicecode;

public class VarAddress {
    final String name;

    public VarAddress(String name) {
        this.name = name;
    }
}
