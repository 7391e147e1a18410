/*
 * Parses the R.java that aapt wrote into the folder named by the generated.r property. It checks
 * each hex int field of each nested class against the compiled R class by reflection.
 */
package ru.lanlaren.acontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The R that aapt writes aside for res/ gives every resource the id of the compiled R.java. */
public class ResourceIdsTest {

    @Test
    public void aaptsIdsAreTheIdsOfRJava() throws Exception {
        String generated = new String(Files.readAllBytes(Paths.get(System.getProperty("generated.r"), "R.java")));
        Matcher type = Pattern.compile("static final class (\\w+) \\{([^}]*)\\}").matcher(generated);
        int checked = 0;
        while (type.find()) {
            Matcher field = Pattern.compile("int (\\w+)=(0x[0-9a-f]+);").matcher(type.group(2));
            while (field.find()) {
                int id = Class.forName("ru.lanlaren.acontact.R$" + type.group(1)).getField(field.group(1)).getInt(null);
                // Long.decode also reads hex above Integer.MAX_VALUE, and intValue keeps the 32
                // bits an int field stores.
                assertEquals(type.group(1) + "." + field.group(1), Long.decode(field.group(2)).intValue(), id);
                checked++;
            }
        }
        // Requiring over 400 matches keeps a regex that finds nothing from passing.
        assertTrue(checked > 400);
    }
}
