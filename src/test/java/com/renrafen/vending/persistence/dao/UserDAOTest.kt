/*
 * Checks UserDAO's token and logout handling after logInWithWallets stores user 7 with tokens
 * access-1 and refresh-1. updateOAuthAccessTokens replaces only the access token and sets
 * expiresIn. logoutAllUser leaves no logged user and no tokens, but keeps the last user's PIN for
 * a new login.
 */
package com.renrafen.vending.persistence.dao

import com.renrafen.vending.util.exceptions.UserNotFoundException
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserDAOTest {

    @Test
    fun oauthTokensAreStoredAtLoginAndARefreshReplacesOnlyTheAccessToken() {
        logInWithWallets("12" to "5.00")
        assertEquals(mapOf("accessToken" to "access-1", "refreshToken" to "refresh-1"), UserDAO.getOAuthTokens())

        // The 60 replaces the 3600 stored at login, as getExpiresIn shows below.
        UserDAO.updateOAuthAccessTokens("access-2", 60L)

        assertEquals(mapOf("accessToken" to "access-2", "refreshToken" to "refresh-1"), UserDAO.getOAuthTokens())
        assertEquals(60L, UserDAO.getExpiresIn())
    }

    @Test
    fun afterALogoutNobodyIsLoggedInButTheLastUserCanLogInAgain() {
        logInWithWallets("12" to "5.00")

        UserDAO.logoutAllUser()

        Realm.getDefaultInstance().use { realm ->
            assertThrows(UserNotFoundException::class.java) { UserDAO.getUser(realm) }
        }
        // With nobody logged in, getUserId returns an empty string instead of throwing as getUser
        // does.
        assertEquals("", UserDAO.getUserId())
        assertEquals(emptyMap<String, String>(), UserDAO.getOAuthTokens())
        assertEquals("1234", UserDAO.getLastLoggedUserClone()?.pinCode)
    }
}
