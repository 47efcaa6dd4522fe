package com.quavavio.partition.mpc.reader.columnar;

import org.msgpack.value.ValueType;

/**
 * A column reader was asked for a type it cannot give.
 */
public class TypeConversionException
        extends RuntimeException
{
    public TypeConversionException(ValueType valueType)
    {
        super("Cannot read the value as " + valueType);
    }
}
