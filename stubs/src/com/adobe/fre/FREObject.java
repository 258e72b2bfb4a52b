// Stand-in for the AIR runtime's Java API (no registry serves it): an ActionScript value that is
// a String or a Boolean. Reading it as the other type throws, as the runtime does.
package com.adobe.fre;

public class FREObject {

    private final Object value;

    private FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public static FREObject newObject(boolean value) {
        return new FREObject(value);
    }

    /**
     * Both getters throw IllegalStateException on mismatch; AIR throws FRETypeMismatchException.
     */
    public String getAsString() {
        if (!(value instanceof String)) {
            throw new IllegalStateException("type mismatch: not a String");
        }
        return (String) value;
    }

    public boolean getAsBool() {
        if (!(value instanceof Boolean)) {
            throw new IllegalStateException("type mismatch: not a Boolean");
        }
        return (Boolean) value;
    }
}
