/*
 * Wraps a Commons VFS file's input stream so that copying it reports progress to a listener. The
 * constructor opens the stream and reads the file size once. transferTo then copies chunk by chunk
 * through the buffered read, and calls the listener after each chunk and once more at the end.
 */
package de.torrono.radius.konditionspflege.csv;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileSystemException;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ProgressInputStream extends BufferedInputStream
{
    public static final int DEFAULT_BUFFER_SIZE = 8192;

    private final ProgressInputStreamListener listener;
    private final FileContent                 fileContent;
    private final long                        fileSize;

    public ProgressInputStream( final FileContent fileContent, final ProgressInputStreamListener listener )
        throws FileSystemException
    {
        // The VFS stream is opened with the same buffer size that transferTo later uses as its
        // chunk size.
        super( fileContent.getInputStream( DEFAULT_BUFFER_SIZE ) );
        this.listener = Objects.requireNonNull( listener );
        this.fileContent = fileContent;
        // The size is taken once, here, and is the fixed denominator for every percentage, so
        // later changes to the file are not reflected.
        this.fileSize = fileContent.getSize();
    }

    private void progress( final long transferred, final boolean completed )
    {
        // For example, 4096 bytes of an 8192-byte file gives 4096 * 100.0 / 8192 = 50.0, which
        // rounds to 50.
        final long percentage = Math.round( transferred * 100.0 / fileSize );
        this.listener.accept( percentage, transferred, fileSize, completed );
    }

    @Override
    public long transferTo( final OutputStream out ) throws IOException
    {
        Objects.requireNonNull( out, "out" );
        long transferred = 0;
        byte[] buffer = new byte[ DEFAULT_BUFFER_SIZE ];
        int read;
        // notify the listener after every chunk and once more when the stream is exhausted
        while ( ( read = this.read( buffer, 0, DEFAULT_BUFFER_SIZE ) ) >= 0 )
        {
            out.write( buffer, 0, read );
            transferred += read;
            progress( transferred, false );
        }
        // An empty stream still produces exactly this one call, with zero bytes transferred.
        progress( transferred, true );
        return transferred;
    }

    @FunctionalInterface
    public interface ProgressInputStreamListener
    {
        void accept( final long percentage, final long bytesRead, final long bytesTotal, final boolean completed );
    }
}
