/*
 * Saves a Simple sign with a native name, height 180 and one SignDetail facing Dec_90 with the Bus
 * icon, then reloads it by the id save returned and compares each field. This covers the sign row
 * and its item list, both of which save must write and reload must read back.
 */
package sollerix.lib.signs;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A sign pole with one direction item is saved and reopened from the store. */
@RunWith(RobolectricTestRunner.class)
public class SignTest {

	@Before
	public void setUp() throws Exception {
		SignsStore.open();
	}

	@Test
	public void signIsSavedAndReopened() {
		Sign sign = new Sign(Sign.Type.Simple, 0, null);
		sign.setNameNative("Kastri");
		sign.setHeight(180);
		SignDetail item = new SignDetail(Sign.Direction.Dec_90);
		item.setNameNat("Loutra");
		item.setIcon(SignIcon.SignIconEnum.Bus.getId());
		sign.getItems().add(item);
		long id = sign.save();

		Sign reopened = new Sign(id).reload();
		assertEquals("Kastri", reopened.getNameNative());
		assertEquals(180, reopened.getHeight());
		assertEquals(1, reopened.getItems().size());
		SignDetail stored = reopened.getItems().get(0);
		assertEquals("Loutra", stored.getNameNat());
		assertEquals(Sign.Direction.Dec_90, stored.getDirection());
		assertEquals(SignIcon.SignIconEnum.Bus.getId(), stored.getIcon());
	}
}
