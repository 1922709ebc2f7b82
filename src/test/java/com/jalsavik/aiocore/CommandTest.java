/*
 * Checks how Command sorts an expression string into a command type and splits it into location,
 * device, function, sections and parameters. Each test builds its Commands directly, with no
 * shared state.
 */
package com.jalsavik.aiocore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommandTest {

	@Test
	public void parsesEachKindOfExpression() {
		// The text after the colon in the second section comes back as the channel parameter,
		// while getDevice returns only "tv".
		Command device = new Command("living.tv:5.on", true);
		assertEquals(Command.COMMAND_IPDEVICE, device.commandType);
		assertEquals("living", device.getLocation());
		assertEquals("tv", device.getDevice());
		assertEquals("on", device.getFunction());
		assertEquals("5", device.getParameter(Command.PARAMETER_CHANNEL));

		assertEquals(Command.COMMAND_HTTP, new Command("http://host/x", true).commandType);
		assertEquals("http://host/x", new Command("http://host/x", true).getFunction());
		Command cam = new Command("cam:door.left", true);
		assertEquals(Command.COMMAND_CAM, cam.commandType);
		assertEquals("left", cam.getSection(1));
		Command sysvar = new Command("var:home.light", true);
		assertTrue(sysvar.isSysvar);
		assertEquals(Command.COMMAND_MACRO, new Command("tv.on", true).commandType);
		assertEquals(Command.COMMAND_APP, new Command("app://open", true).commandType);
		// Five dot-separated sections fit no kind, so the type falls back to unknown.
		assertEquals(Command.COMMAND_UNKNOWN, new Command("a.b.c.d.e", true).commandType);
	}

	@Test
	public void fourSectionsJoinTheChannelNumber() {
		Command command = new Command("living.sat.1:0.0", true);
		assertEquals(Command.COMMAND_IPDEVICE, command.commandType);
		// Split at the dots, this gives the four sections "living", "sat", "1:0" and "0". Section
		// 2 is then expected to hold the joined text "10:0".
		assertEquals("10:0", command.getSection(2));
	}

	@Test(expected = NullPointerException.class)
	public void rejectsTheTextNull() {
		// The literal text "null" throws NullPointerException rather than giving an unknown
		// command.
		new Command("null", true);
	}
}
