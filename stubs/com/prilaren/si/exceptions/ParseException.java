// Stand-in for the PrilaRen cloud storage library: thrown when a saved login state is malformed.
package com.prilaren.si.exceptions;

public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
