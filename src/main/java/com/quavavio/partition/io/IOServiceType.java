package com.quavavio.partition.io;

/**
 * The protocol a request or an I/O configuration is for.
 */
public enum IOServiceType
{
    HTTP,
}
