package com.quavavio.partition.mpc.reader.columnar;

/**
 * The type a column, or an array element or map key or value, is read as.
 */
public final class ColumnValueType
{
    public enum Kind
    {
        NULL, BOOLEAN, LONG, DOUBLE, STRING, BYTES, ARRAY, MAP
    }

    public static final ColumnValueType NULL = new ColumnValueType(Kind.NULL, null, null);
    public static final ColumnValueType BOOLEAN = new ColumnValueType(Kind.BOOLEAN, null, null);
    public static final ColumnValueType LONG = new ColumnValueType(Kind.LONG, null, null);
    public static final ColumnValueType DOUBLE = new ColumnValueType(Kind.DOUBLE, null, null);
    public static final ColumnValueType STRING = new ColumnValueType(Kind.STRING, null, null);
    public static final ColumnValueType BYTES = new ColumnValueType(Kind.BYTES, null, null);

    private final Kind kind;
    // the element type of an array, the key type of a map
    private final ColumnValueType first;
    // the value type of a map
    private final ColumnValueType second;

    private ColumnValueType(Kind kind, ColumnValueType first, ColumnValueType second)
    {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    public static ColumnValueType arrayOf(ColumnValueType elementType)
    {
        return new ColumnValueType(Kind.ARRAY, elementType, null);
    }

    public static ColumnValueType mapOf(ColumnValueType keyType, ColumnValueType valueType)
    {
        return new ColumnValueType(Kind.MAP, keyType, valueType);
    }

    public Kind getKind()
    {
        return kind;
    }

    public ColumnValueType getElementType()
    {
        return first;
    }

    public ColumnValueType getKeyType()
    {
        return first;
    }

    public ColumnValueType getValueType()
    {
        return second;
    }
}
