package com.quavavio.partition.mpc;

/**
 * Compression of a block; the code is what the block data records.
 */
public enum CompressionType
{
    NONE("none"),
    GZIP("gzip");

    private final String code;

    CompressionType(String code)
    {
        this.code = code;
    }

    public String getCode()
    {
        return code;
    }

    public static CompressionType getType(String code)
    {
        for (CompressionType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown compression type: " + code);
    }
}
