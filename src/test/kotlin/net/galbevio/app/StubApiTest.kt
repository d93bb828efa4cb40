/*
 * JVM test without a Robolectric runner. It points the tf.api property at the stub server, takes
 * the login code from the stub's log and checks that the server's error messages come back as
 * exception messages.
 */
package net.galbevio.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The login's server calls, through Api, against the stub server. */
class StubApiTest {
    @Test
    fun loginCallsGoThroughApi() {
        val server = Stub.server
        System.setProperty("tf.api", server.api)
        Api.requestCode("09120000001")
        // The stub logs each code as the last word of this line.
        val code = server.log.last { it.startsWith("login code for 09120000001:") }.substringAfterLast(' ')
        // A wrong code fails, and the exception carries the server's message.
        val wrong = assertThrows(Exception::class.java) { Api.verify("09120000001", "0", "p", "c") }
        assertEquals("کد واردشده درست نیست.", wrong.message)
        val token = Api.verify("09120000001", code, "p", "c")
        assertEquals("${server.base}/site/session-1/#comments?login=$token", Api.loginLink(token, "session-1"))
        // An unknown token is refused with the expired-session message.
        val refused = assertThrows(Exception::class.java) { Api.loginLink("unknown", "session-1") }
        assertEquals("نشست شما منقضی شده است. دوباره وارد شوید.", refused.message)
    }
}
