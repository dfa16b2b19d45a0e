/*
 * Loads a text script from the classpath. The path comes from formatting a pattern with a name,
 * the content is read as UTF-8 and trimmed, and a missing resource or a read failure becomes a
 * CommonException.
 */
package com.company.product.util;

import com.company.product.exception.CommonException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class SqlUtils {

    private SqlUtils() {
    }

    /**
     * Reads the classpath script whose path is scriptPath with the name put in its "%s".
     */
    public static String loadScript(String scriptPath, String scriptName) {
        // Example: the pattern "sql/%s.sql" with the name "init" gives "sql/init.sql".
        String path = String.format(scriptPath, scriptName);
        try (InputStream is = SqlUtils.class.getClassLoader().getResourceAsStream(path)) {
            if (is == null) {
                throw CommonException.build("Script \"%s\" not found", path);
            }
            return new String(is.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }
}
