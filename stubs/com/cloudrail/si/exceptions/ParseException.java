// Stand-in for the CloudRail cloud storage library: thrown when a saved login state is malformed.
package com.cloudrail.si.exceptions;

public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
