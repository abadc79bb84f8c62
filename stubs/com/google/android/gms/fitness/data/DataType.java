// Stand-in for Google Fit's DataType: a named list of fields. e is the activity segment, G its aggregate
// (activity and duration).
package com.google.android.gms.fitness.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DataType {
    public static final DataType e = new DataType("activity segment", Field.a);
    public static final DataType G = new DataType("activity summary", Field.a, Field.f);

    /** The name. */
    public final String aa;
    final List<Field> fields;

    private DataType(String aa, Field... fields) {
        this.aa = aa;
        this.fields = Arrays.asList(fields);
    }

    /** The aggregate types the input type can be read as. */
    public static List<DataType> a(DataType input) {
        return input == e ? Collections.singletonList(G) : Collections.<DataType>emptyList();
    }

    @Override
    public String toString() {
        return aa;
    }
}
