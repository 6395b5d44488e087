/*
 * Saves two URLs through DbUtils and reads each back by the uid that saveUrl returned as a string
 * and is parsed here to an int.
 */
package sydavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Needs the database made by etc/setup-db.sh on this machine. */
public class DbUtilsTest
{
	@Test
	public void savesUrlsAndFindsThemByUid()
	{
		DbUtils db = new DbUtils("127.0.0.1", "sydavo", "sydavo", "sydavo");
		String first = "gsiftp://127.0.0.1:2811/data/a.dat";
		String second = "http://127.0.0.1:8080/data/b.dat";

		String uid1 = db.saveUrl(first);
		String uid2 = db.saveUrl(second);
		assertNotEquals("", uid1);
		assertNotEquals(uid1, uid2);

		assertEquals(first, db.getUrlFromUid(Integer.parseInt(uid1)));
		assertEquals(second, db.getUrlFromUid(Integer.parseInt(uid2)));
		// For uid -1 the expected answer is the empty string, not null or an exception.
		assertEquals("", db.getUrlFromUid(-1));
	}
}
