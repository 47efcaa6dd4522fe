/*
 * Reads a column as whole msgpack values through an unpacker that the opener creates on first use
 * and that is then kept for all later reads. The one holder decodes at most one value per row and
 * keeps it until reset() clears isRead, so getValue() and any other caller of current() share a
 * single decode. close() closes the unpacker only if it was ever opened.
 */
package com.quavavio.partition.mpc.reader.columnar;

import java.io.IOException;

import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;

/**
 * Reads a column as msgpack values, opening its stream only when it is first needed.
 */
public class LazyValueColumnReader
        extends AbstractColumnReader
{
    public interface LazyOpener
    {
        MessageUnpacker open()
                throws IOException;
    }

    private class ValueHolder
            extends ColumnValueHolder
    {
        private Value value;

        @Override
        protected boolean update()
                throws IOException
        {
            // Without this guard, a second call within the same row would consume the next row's
            // value from the stream.
            if (!isRead) {
                value = getUnpacker().unpackValue();
                // A nil marks the row invalid, but value still keeps the nil Value, which
                // getValue() returns.
                isValid = !value.isNilValue();
                isRead = true;
            }
            return isValid;
        }
    }

    private final LazyOpener opener;
    private final ValueHolder holder = new ValueHolder();
    private MessageUnpacker opened;

    public LazyValueColumnReader(LazyOpener opener)
    {
        // No unpacker is passed up; this class supplies one through its getUnpacker() override.
        super(null);
        this.opener = opener;
    }

    @Override
    protected MessageUnpacker getUnpacker()
            throws IOException
    {
        if (opened == null) {
            // If open() throws, opened stays null and the next call tries to open again.
            opened = opener.open();
        }
        return opened;
    }

    @Override
    protected ColumnValueHolder current()
    {
        return holder;
    }

    @Override
    public Value getValue()
            throws IOException
    {
        // The boolean from update() is ignored, so a nil row returns the nil Value rather than
        // null.
        holder.update();
        return holder.value;
    }

    @Override
    public void close()
            throws IOException
    {
        // A reader that never read anything opened nothing, so there is nothing to close.
        if (opened != null) {
            opened.close();
        }
    }
}
