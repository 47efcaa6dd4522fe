/*
 * Adapts an InputFilter's stream of buffers to msgpack's MessageBufferInput, one buffer at a time.
 * Requesting the next buffer releases the one handed out before, and close releases it and closes
 * the filter.
 */
package com.quavavio.partition.mpc.reader.input;

import com.quavavio.partition.mpc.buffer.Buffer;
import com.quavavio.partition.mpc.filter.InputFilter;

import java.io.IOException;

import org.msgpack.core.buffer.MessageBuffer;
import org.msgpack.core.buffer.MessageBufferInput;

public class InputFilterMessageBufferInput
        implements MessageBufferInput
{
    private final InputFilter input;
    private Buffer buffer;

    public InputFilterMessageBufferInput(InputFilter input)
    {
        this.input = input;
    }

    @Override
    public MessageBuffer next()
            throws IOException
    {
        if (buffer != null) {
            buffer.release();
        }
        buffer = input.next();
        if (buffer == null) {
            // A null from the filter is passed on as the end of input.
            return null;
        }
        return MessageBuffer.wrap(buffer.getByteBuffer());
    }

    @Override
    public void close()
            throws IOException
    {
        if (buffer != null) {
            buffer.release();
            buffer = null;
        }
        input.close();
    }
}
