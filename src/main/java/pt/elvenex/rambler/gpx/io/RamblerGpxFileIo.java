package pt.elvenex.rambler.gpx.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import pt.elvenex.gpx.beans.Gpx;
import pt.elvenex.gpx.parser.GpxParserOptions;
import pt.elvenex.rambler.gpx.parser.RamblerGpxParser;

/** The watch's GPX store: points and routes with Waypoints and their hints. */
public final class RamblerGpxFileIo {

	private RamblerGpxFileIo() {
	}

	/** @return the file's points and routes; an empty Gpx when it is missing, unreadable or malformed */
	public static Gpx parseIn(File file) {
		try (InputStream in = new FileInputStream(file)) {
			return new RamblerGpxParser().parse(in);
		} catch (Exception e) {
			System.err.println("RamblerGpxFileIo: cannot read " + file + ": " + e);
			return new Gpx();
		}
	}

	/**
	 * Writes the whole of gpx to the file, through a temporary file so that the store is never
	 * left half written. With SKIP_POINTS or SKIP_ROUTES that kind is kept as the file holds it,
	 * where the file exists.
	 */
	public static void parseOut(Gpx gpx, File file, GpxParserOptions... options) throws IOException {
		List<GpxParserOptions> skip = Arrays.asList(options);
		Gpx out = gpx;
		if (!skip.isEmpty() && file.exists()) {
			Gpx stored = parseIn(file);
			out = new Gpx();
			out.addPoints((skip.contains(GpxParserOptions.SKIP_POINTS) ? stored : gpx).getPoints());
			out.addRoutes((skip.contains(GpxParserOptions.SKIP_ROUTES) ? stored : gpx).getRoutes());
		}
		File tmp = new File(file.getPath() + ".tmp");
		try (OutputStream os = new FileOutputStream(tmp)) {
			new RamblerGpxParser().write(out, os);
		}
		if (!tmp.renameTo(file))
			throw new IOException("cannot replace " + file);
	}
}
