package mivelia.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.function.Consumer;

/**
 * Reads text lines from a stream (for example the error stream of a child process) and hands
 * each line, without its line terminator, to a consumer until the stream ends.
 */
public class StreamPiper implements Runnable {

	private final InputStream source;
	private final Consumer<String> sink;

	public StreamPiper(InputStream source, Consumer<String> sink) {
		this.source = source;
		this.sink = sink;
	}

	/** Runs until end of stream; a read error ends the piping as the end of stream does. */
	@Override
	public void run() {
		// Closing the reader at the end closes the source stream too.
		try (BufferedReader r = new BufferedReader(new InputStreamReader(source, Charset.defaultCharset()))) {
			String line;
			while ((line = r.readLine()) != null) {
				// Called on the thread running run, one line at a time in stream order.
				sink.accept(line);
			}
		} catch (IOException e) {
			// the other end went away; nothing left to pipe
		}
	}
}
