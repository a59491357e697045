// Stands in for the VM: the natives of com.norrerel.jamaica.lang.ProcessStream on native file descriptors.
package vm.com.norrerel.jamaica.lang;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes a native file descriptor of this process. The JDK gives no stream on a bare
 * descriptor number, so the stand-in reaches the descriptor's file or pipe through its link
 * <code>/proc/self/fd/N</code>, opened on first use (reading and writing each have their own
 * channel, starting at the beginning of a file), and <code>close0</code> closes those channels.
 * The descriptor itself stays open for whoever opened it.
 */
public final class ProcessStream {

	private ProcessStream() {
	}

	private static final Map<Integer, FileChannel> readers_ = new HashMap<Integer, FileChannel>();

	private static final Map<Integer, FileChannel> writers_ = new HashMap<Integer, FileChannel>();

	/**
	 * The channel of descriptor <code>fd</code> in <code>channels</code>, opened with
	 * <code>mode</code> on first use.
	 *
	 * @throws IOException if the process has no such descriptor.
	 */
	private static synchronized FileChannel channel(Map<Integer, FileChannel> channels, int fd,
			StandardOpenOption mode) throws IOException {
		FileChannel channel = channels.get(fd);
		if (channel == null) {
			final Path link = Paths.get("/proc/self/fd/" + fd);
			if (fd < 0 || !link.toFile().exists()) {
				throw new IOException("Bad file descriptor " + fd);
			}
			channel = FileChannel.open(link, mode);
			channels.put(fd, channel);
		}
		return channel;
	}

	/**
	 * <code>ProcessStream.read0(int nativeFd)</code>: the next byte, or -1 at end of stream.
	 */
	public static int read0(int nativeFd) throws IOException {
		final ByteBuffer one = ByteBuffer.allocate(1);
		return read(nativeFd, one) == -1 ? -1 : one.get(0) & 0xff;
	}

	/**
	 * <code>ProcessStream.read1(int nativeFd, byte[] b, int off, int len)</code>: reads up to
	 * <code>len</code> bytes into <code>b</code> from <code>off</code> (at least one unless at
	 * end of stream).
	 *
	 * @return the number of bytes read, or -1 at end of stream.
	 */
	public static int read1(int nativeFd, Object b, int off, int len) throws IOException {
		return read(nativeFd, ByteBuffer.wrap((byte[]) b, off, len));
	}

	private static int read(int fd, ByteBuffer dst) throws IOException {
		// Like read(2): blocks until at least one byte is there or the stream has ended.
		return channel(readers_, fd, StandardOpenOption.READ).read(dst);
	}

	/**
	 * <code>ProcessStream.write0(int nativeFd, int i)</code>: writes the low eight bits of
	 * <code>i</code>.
	 */
	public static void write0(int nativeFd, int i) throws IOException {
		write(nativeFd, ByteBuffer.wrap(new byte[] { (byte) i }));
	}

	/**
	 * <code>ProcessStream.write1(int nativeFd, byte[] b, int off, int len)</code>: writes
	 * <code>len</code> bytes of <code>b</code> from <code>off</code>.
	 */
	public static void write1(int nativeFd, Object b, int off, int len) throws IOException {
		write(nativeFd, ByteBuffer.wrap((byte[]) b, off, len));
	}

	private static void write(int fd, ByteBuffer src) throws IOException {
		final FileChannel channel = channel(writers_, fd, StandardOpenOption.WRITE);
		while (src.hasRemaining()) {
			channel.write(src);
		}
	}

	/**
	 * <code>ProcessStream.close0(int nativeFd)</code>: closes what the stand-in opened for the
	 * descriptor.
	 */
	public static void close0(int nativeFd) throws IOException {
		final FileChannel reader;
		final FileChannel writer;
		synchronized (ProcessStream.class) {
			reader = readers_.remove(nativeFd);
			writer = writers_.remove(nativeFd);
		}
		try {
			if (reader != null) {
				reader.close();
			}
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
}
