import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.galletor.httpserver.util.WARPackage;

/**
 * Packs the web pages of this folder into src/main/res/raw/war.zip, the WAR package that
 * WarLoader reads: a zip whose first entry is a serialized WARPackage. Run it after changing a
 * page, from the project folder, with WARPackage compiled (e.g. after mvn compile):
 *   java -cp target/classes src/main/war/MakeWar.java
 */
public class MakeWar {
	public static void main(String[] args) throws Exception {
		WARPackage war = new WARPackage();
		for (File f : new File("src/main/war").listFiles()) {
			if (!f.getName().endsWith(".java")) {
				war.files.put(f.getName(), Files.readAllBytes(f.toPath()));
			}
		}
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream("src/main/res/raw/war.zip"));
		zip.putNextEntry(new ZipEntry("war.ser"));
		ObjectOutputStream out = new ObjectOutputStream(zip);
		out.writeObject(war);
		out.flush();
		zip.closeEntry();
		zip.close();
	}
}
