// Publishes an mView release into the folder that UpdateServer.java serves (stand-in for the mView update
// server), laid out as drarovex.ModernizerController reads it:
//   mview_release/release_list.properties              one line <yyyyMMddHHmmss>=<version> per release
//   mview_release/release_<version>_<date>.xml         update4j configuration: base URI on the server,
//                                                      base path ${user.dir}, each file with size and checksum
//   mview_release/<version>_<date>/...                 the release's files
// The configuration is made with update4j's own Configuration builder.
//
//   java -cp update4j-1.5.9.jar PublishRelease.java <release root> <files dir> <version> <server URL> [yyyyMMddHHmmss]
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.stream.Stream;

import org.update4j.Configuration;
import org.update4j.FileMetadata;

public class PublishRelease {

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: java -cp update4j.jar PublishRelease.java <release root> <files dir> <version> <server URL> [yyyyMMddHHmmss]");
			System.exit(2);
		}
		Path releaseDir = Paths.get(args[0], "mview_release");
		Path filesDir = Paths.get(args[1]);
		String version = args[2];
		String server = args[3].endsWith("/") ? args[3] : args[3] + "/";
		String date = args.length > 4 ? args[4] : LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
		String name = version + "_" + date;

		// the release's files, copied where the base URI points
		Path dest = releaseDir.resolve(name);
		try (Stream<Path> s = Files.walk(filesDir)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				Path to = dest.resolve(filesDir.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(to);
				else
					Files.copy(p, to);
			}
		}

		Configuration config = Configuration.builder()
				.baseUri(server + "mview_release/" + name + "/")
				.basePath("${user.dir}")
				.files(FileMetadata.streamDirectory(dest))
				.build();
		Path xml = releaseDir.resolve("release_" + name + ".xml");
		try (Writer out = Files.newBufferedWriter(xml, StandardCharsets.UTF_8)) {
			config.write(out);
		}

		Files.writeString(releaseDir.resolve("release_list.properties"), date + "=" + version + "\n", StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		System.out.println("published " + xml);
	}
}
