// Stand-in for the CloudRail library's servicecode: holds variables by address.
package com.cloudrail.si.servicecode;

import java.util.HashMap;
import java.util.Map;

public class Sandbox {
    private final Map<String, Object> variables = new HashMap<>();

    public void setVariable(VarAddress address, Object value) {
        variables.put(address.name, value);
    }

    public Object getVariable(VarAddress address) {
        return variables.get(address.name);
    }
}
