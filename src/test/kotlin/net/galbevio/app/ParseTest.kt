/*
 * Unit tests for parseSessions and parseConfig. Each test feeds inline JSON to the parser and
 * compares the result field by field, so the expected values below also show how blank, missing or
 * too-low input is treated.
 */
package net.galbevio.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules by which the server's JSON becomes sessions and settings. */
@RunWith(RobolectricTestRunner::class)
class ParseTest {
    @Test
    fun sessionsReadBlocksOrFallBackToHtml() {
        val s = parseSessions("""{"items": [
            {"order": 1, "slug": "a", "title": "A", "image": " ", "blocks": [
                {"html": "<h2>Head</h2>"}, {"html": "<p> </p>"}, {"html": "<ul><li>x</li></ul>"}, {"t": "g", "images": ["i1", "i2"]}]},
            {"order": 2, "slug": "b", "title": "B", "html": "<p>Plain</p>", "video": "v"},
            {"order": 3, "slug": "c", "title": "C"}]}""")
        // The h2 becomes a Text with its second argument true. The blank paragraph yields no
        // block. The list item gains a bullet. The block with t "g" becomes a Gallery that keeps
        // its images in order.
        assertEquals(listOf(Block.Text("Head", true), Block.Text("• x", false), Block.Gallery(listOf("i1", "i2"))), s[0].blocks)
        // An image that is only whitespace reads as null, not as a blank string.
        assertNull(s[0].image)
        // With no blocks array, the session's html field is parsed into blocks instead.
        assertEquals(listOf(Block.Text("Plain", false)), s[1].blocks)
        assertEquals("v", s[1].video)
        // Neither blocks nor html gives an empty list rather than a failure.
        assertEquals(emptyList<Block>(), s[2].blocks)
        // A session without its slug fails the whole list.
        assertThrows(Exception::class.java) { parseSessions("""{"items": [{"order": 1, "title": "A"}]}""") }
    }

    @Test
    fun configRaisesLowValuesAndDropsAnIncompleteUpdate() {
        val c = parseConfig("""{"poll_open": 2, "poll_closed": 0, "update": {"name": "2.0"},
            "remind": {"start_h": 0, "every_h": 2, "max": 0, "msgs": ["m", " "]}}""")
        // Values below a floor are raised to it: poll_open 2 becomes 5 and poll_closed 0 becomes
        // 1.
        assertEquals(5 to 1, c.pollOpen to c.pollClosed)
        // An update carrying only a name is dropped whole.
        assertNull(c.update)
        // start_h 0 rises to 1, every_h 2 rises to 6 and max 0 rises to 1. The blank message is
        // dropped. on and start, which the JSON leaves out, come out as true and empty.
        assertEquals(Remind(on = true, start = "", startH = 1, msgs = listOf("m"), everyH = 6, max = 1), c.remind)
        val d = parseConfig("{}")
        // An empty object gets the defaults 10 and 3 and no reminder settings at all.
        assertEquals(10 to 3, d.pollOpen to d.pollClosed)
        assertNull(d.remind)
    }
}
