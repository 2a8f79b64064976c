package com.syviria.dreambook.util.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syviria.dreambook.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The logged-in user (LoginActivity saves it; the request headers and most screens read its ID):
 * a login is found again, a logout forgets it, and logging in again with a user the server built
 * without reading counts keeps the counts stored on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void theLoggedInUserIsKeptAcrossLogoutAndLoginAgain() {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(context);

        User user = login(4711, "Lily");
        user.setOnLineCount(5);
        user.setSharedCount(2);
        db.saveUser(user);
        assertEquals(4711, db.getLoginUserId());
        assertEquals("Lily", db.getLoginUser().getName());
        assertEquals("8", db.getLoginUser().getAge());

        db.logoutUsers();
        assertEquals(0, db.getLoginUserId());

        db.saveUser(login(4711, "Lily Rose"));
        User again = db.getLoginUser();
        assertTrue(again.isLogin());
        assertEquals("Lily Rose", again.getName());
        assertEquals(5, again.getOnLineCount());
        assertEquals(2, again.getSharedCount());
    }

    private static User login(int userId, String name) {
        User user = new User();
        user.setUserID(userId);
        user.setName(name);
        user.setAge("8");
        user.setLogin(true);
        return user;
    }
}
