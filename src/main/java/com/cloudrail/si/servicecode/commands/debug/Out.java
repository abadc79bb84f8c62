/*
 * Implements the debug.out command: each argument that is a variable address is first resolved
 * through the sandbox, then every argument's text is joined in order without separators and
 * printed as one line to standard output.
 */
package com.cloudrail.si.servicecode.commands.debug;

import com.cloudrail.si.servicecode.Command;
import com.cloudrail.si.servicecode.Sandbox;
import com.cloudrail.si.servicecode.VarAddress;

public class Out implements Command {

    public static final String COMMAND_ID = "debug.out";

    @Override
    public void execute(Sandbox aSandbox, Object[] Args) {
        assert Args.length > 0;

        StringBuilder b = new StringBuilder();
        for (int i = 0; i < Args.length; ++i) {
            // The resolved value overwrites its entry in the passed array, so the caller sees
            // values rather than addresses afterwards.
            if (Args[i] instanceof VarAddress)
                Args[i] = aSandbox.getVariable((VarAddress) Args[i]);

            b.append((Args[i] instanceof String) ? (String) Args[i] : Args[i].toString());
        }
        System.out.println(b.toString());
    }

    @Override
    public String getID() {
        return COMMAND_ID;
    }
}
