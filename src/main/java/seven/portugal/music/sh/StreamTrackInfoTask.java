package seven.portugal.music.sh;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream's server for its ICY metadata. The result holds the icy-* response headers
 * under their lower-case names (icy-name is the station) and, when the server interleaves
 * metadata (icy-metaint), the fields of the first metadata block, such as StreamTitle.
 */
public class StreamTrackInfoTask extends MetadataTask<String> {

	static final String ICY_NAME = "icy-name";
	static final String STREAM_TITLE = "StreamTitle";

	private static final int TIMEOUT_MS = 15000;
	/** One Key='value'; pair of a metadata block. */
	private static final Pattern FIELD = Pattern.compile("(\\w+)='(.*?)';", Pattern.DOTALL);

	public StreamTrackInfoTask(StreamTrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected Map<String, String> read(String uri) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();
		try {
			// Timeouts, so a silent server cannot hold the shared AsyncTask thread.
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestProperty("Icy-MetaData", "1");
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code);
			}
			Map<String, String> metadata = new HashMap<String, String>();
			for (String name : connection.getHeaderFields().keySet()) {
				// The status line's key is null.
				if (name != null && name.toLowerCase(Locale.US).startsWith("icy-")) {
					metadata.put(name.toLowerCase(Locale.US), connection.getHeaderField(name));
				}
			}
			String metaInt = metadata.get("icy-metaint");
			if (metaInt != null) {
				metadata.putAll(readMetadataBlock(connection.getInputStream(), Integer.parseInt(metaInt.trim())));
			}
			return metadata;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Skips metaInt bytes of audio, then reads the metadata block that follows: one length byte
	 * times 16 bytes of Key='value'; pairs, padded with NULs.
	 */
	private static Map<String, String> readMetadataBlock(InputStream stream, int metaInt) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
		byte[] buffer = new byte[4096];
		for (int left = metaInt; left > 0; ) {
			int count = Math.min(left, buffer.length);
			in.readFully(buffer, 0, count);
			left -= count;
		}
		byte[] block = new byte[in.readUnsignedByte() * 16];
		in.readFully(block);
		Map<String, String> fields = new HashMap<String, String>();
		Matcher matcher = FIELD.matcher(new String(block, "UTF-8"));
		while (matcher.find()) {
			fields.put(matcher.group(1), matcher.group(2));
		}
		return fields;
	}
}
