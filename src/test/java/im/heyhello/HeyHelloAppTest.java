package im.heyhello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Starts the app as the launcher does: HeyHelloApp, then MainActivity against the stub server. */
public class HeyHelloAppTest extends Harness {
  @Test public void startWithoutTokenShowsSignInThenSavedTokenOpensHome() throws Exception {
    MainActivity signIn = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("login", signIn.page);
    assertNotNull(Harness.find(signIn.getWindow().getDecorView(), signIn.getString(R.string.ui_sign_in)));
    MainActivity home = launch(register("alice1"));
    assertEquals("alice1", home.me.getString("account"));
  }
}
