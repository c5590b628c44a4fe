package ElveRen;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The product prefixes the driver accepts before its URL forms, and the property definitions
 * of each product.
 */
public class DriverRegistry {

	/**
	 * Entry 0 is the base, "jdbc"; then every prefix listed, one a line, in each classpath
	 * resource ElveRen/products.txt (an embedding product ships one in its jar). Built once;
	 * lowercased, as the driver matches them against the lowercased URL.
	 */
	public static final String[] productPrefixes = readPrefixes();

	private static String[] readPrefixes() {
		ArrayList<String> prefixes = new ArrayList<String>();
		prefixes.add("jdbc");
		try {
			// getResources finds the file in every jar on the classpath, so the prefixes of all of
			// them are added, duplicates included.
			for(URL url : Collections.list(DriverRegistry.class.getClassLoader().getResources("ElveRen/products.txt"))) {
				try(InputStream in = url.openStream()) {
					for(String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
						// Blank lines are skipped. Other lines are trimmed and lowercased, so "
						// MyProd " gives "myprod".
						if(!line.isBlank()) prefixes.add(line.trim().toLowerCase());
					}
				}
			}
		} catch(IOException e) {
			// A read failure fails class initialisation. DriverRegistry then stays unusable for
			// the life of its class loader.
			throw new ExceptionInInitializerError(e);
		}
		return prefixes.toArray(new String[0]);
	}

	/**
	 * A fresh cursor over the classpath resource ElveRen/&lt;product&gt;.definitions, or null
	 * when there is none.
	 */
	public static PropertyDefinitions getDefinitions(String product) throws SQLException {
		// product goes into the resource path as given. A missing resource gives a null stream,
		// which try-with-resources does not close.
		try(InputStream in = DriverRegistry.class.getClassLoader().getResourceAsStream("ElveRen/" + product + ".definitions")) {
			return in == null ? null : new PropertyDefinitions(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch(IOException e) {
			throw new SQLException("Cannot read the property definitions of " + product + ": " + e.getMessage(), e);
		}
	}
}
