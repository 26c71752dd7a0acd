/*
 * Reads the jar named by the first argument one entry at a time and writes each entry under the
 * same name to the jar named by the second. Class files go through an ASM ClassRemapper driven by
 * the anonymous Remapper, and every other entry is copied byte for byte.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Copies the kotlin-android-extensions jar (built for kotlin-compiler-embeddable) with its
 * references to the shaded org/jetbrains/kotlin/com/intellij/ pointed at com/intellij/, so that
 * the unshaded compiler of kotlin-maven-plugin loads it. Usage: Remap in.jar out.jar
 */
public class Remap {
    public static void main(String[] args) throws Exception {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                // Only names under the shaded prefix change, and they lose their first three
                // segments. For example, org/jetbrains/kotlin/com/intellij/openapi/X becomes
                // com/intellij/openapi/X, and every other name is returned as it is.
                return name.startsWith("org/jetbrains/kotlin/com/intellij/") ? name.substring("org/jetbrains/kotlin/".length()) : name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            // getNextEntry returns null after the last entry, which ends the loop, and
            // readAllBytes reads only the current entry's data.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] bytes = in.readAllBytes();
                if (entry.getName().endsWith(".class")) {
                    // With flags 0 the writer computes neither frames nor maximum stack sizes, so
                    // it writes the ones the reader passes through.
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0);
                    bytes = writer.toByteArray();
                }
                // A fresh entry carries only the name, so size and CRC are worked out again for
                // the possibly rewritten bytes.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(bytes);
            }
        }
    }
}
