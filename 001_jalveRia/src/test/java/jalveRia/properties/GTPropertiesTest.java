/*
 * Checks that GTProperties.getProperty returns the given default for an absent key.
 */
package jalveRia.properties;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GTPropertiesTest {

	@Test
	public void aMissingKeyGivesTheDefault() {
		assertEquals("1", new GTProperties().getProperty("port.control", "1"));
	}
}
