/*
 * Tests TvVpnViewModel against the test backend with real IdentityStorage: e-mail and code input,
 * sign-in, session restore or drop, and servers for an active plan. Replies land on other threads,
 * so steps wait with await.
 */
package ru.dratalia.vpn.tv

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import ru.dratalia.vpn.TestBackend
import ru.dratalia.vpn.TestBackend.Companion.await
import ru.dratalia.vpn.core.storage.IdentityStorage
import ru.dratalia.vpn.stubs.TvHostRunner

@RunWith(TvHostRunner::class)
class TvVpnViewModelTest {
    private val backend = TestBackend()
    private val app = RuntimeEnvironment.getApplication()
    private val storage = IdentityStorage(app)

    @After
    fun close() = backend.close()

    @Test
    fun inputRules() {
        val model = TvVpnViewModel(app)
        // Spaces are reported before a missing @, and blank or well-formed input gets no hint.
        assertEquals("В адресе почты не должно быть пробелов.", model.emailProblemText("a b"))
        assertEquals("В адресе почты не хватает «@».", model.emailProblemText("ab.ru"))
        assertNull(model.emailProblemText(" "))
        assertNull(model.emailProblemText("a@b.ru"))
        // A trailing space alone blocks requesting a code.
        model.onEmailChange("a@b.ru ")
        assertFalse(model.canRequestCode())
        model.onEmailChange("a@b.ru")
        model.requestCode()
        await { model.login.value.codeSent }
        // Once a code is sent, the address is locked and the new one is ignored. The code keeps
        // digits only, so 12a34-5 becomes 12345, which is too short to confirm.
        model.onEmailChange("c@d.ru")
        model.onCodeChange("12a34-5")
        assertEquals(TvLoginUiState(email = "a@b.ru", code = "12345", codeSent = true), model.login.value)
        assertFalse(model.canConfirm())
        // Input is cut at six digits, so 1234567 becomes 123456.
        model.onCodeChange("1234567")
        assertEquals("123456", model.login.value.code)
        model.changeEmail()
        model.onEmailChange("c@d.ru")
        assertEquals("c@d.ru", model.login.value.email)
    }

    @Test
    fun signInByCode() {
        val model = TvVpnViewModel(app)
        model.onEmailChange("a@b.ru")
        model.requestCode()
        await { model.login.value.codeSent }
        model.onCodeChange("000000")
        model.confirmCode()
        await { !model.login.value.busy }
        // The backend refuses 000000 with 400, and its error text shows once busy clears.
        assertEquals("Неверный код", model.login.value.error)
        model.onCodeChange("123456")
        model.confirmCode()
        await { model.user.value != null }
        // Success resets the form to its defaults and stores the token.
        assertEquals(TvLoginUiState(), model.login.value)
        assertEquals("t1", storage.token)
        val confirm = backend.bodies.getValue("/mobile/client/v1/auth/email/confirm-code")
        // The confirm body carries the stored hwid and the android platform.
        assertTrue(confirm, "\"hwid\":\"${storage.hwid}\"" in confirm && "\"platform\":\"android\"" in confirm)
    }

    @Test
    fun restoresStoredSessionAndSignsOutARefusedOne() {
        storage.token = "t1"
        val model = TvVpnViewModel(app)
        assertTrue(model.accountRestoring.value)
        await { !model.accountRestoring.value }
        assertEquals("a@b.ru", model.user.value?.email)

        storage.token = "old"
        val refused = TvVpnViewModel(app)
        await { !refused.accountRestoring.value }
        assertNull(refused.user.value)
        // A token the backend answers with 401 is cleared from storage, and no user is set.
        assertNull(storage.token)
    }

    @Test
    fun subscriptionReloadYieldsServers() {
        storage.token = "t1"
        storage.locationId = "nl"
        val model = TvVpnViewModel(app)
        model.refreshLocations()
        await { model.locations.value.isNotEmpty() }
        assertTrue(model.hasActiveSubscription)
        // The order follows the delivery, unhealthy server included, and the stored id picks the
        // selected location.
        assertEquals(listOf("nl", "de"), model.locations.value.map { it.id })
        assertEquals("Амстердам", model.selectedLocation.value?.city)
    }
}
