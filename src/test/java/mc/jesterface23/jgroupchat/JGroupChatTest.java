/*
 * These tests drive the JGroupChat plugin end to end through a Server started in a temporary
 * folder, feeding it console lines such as "alice: /jgc create Team" and checking what each player
 * was sent. Each test gets a fresh server from start(), with alice, bob and carol online and admin
 * as an operator. type() clears the captured output, handles its lines in order and returns what
 * was printed with colour codes removed, while raw keeps the coloured text for format checks.
 * team() builds the shared two-member chat, and read() opens the files the plugin writes under
 * plugins/JGroupChat.
 */
package mc.jesterface23.jgroupchat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

//Each job of the plugin, typed as players on the stand-in server as its console would.
class JGroupChatTest {
	/**
	 * Each test gets its own folder, so config.yml and data.yml never carry over from one test to
	 * the next; the disable test restarts on this same folder on purpose.
	 */
	@TempDir
	File folder;
	/**
	 * Every player prints "[NAME] message" to the stream the server was given, so this buffer
	 * gathers the messages sent to all players, and the autoflush stream in start() keeps it
	 * current after each line.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private Server server;
	//What the last lines printed, colour codes left in.
	private String raw;

	//Starts the server with alice, bob and carol online, and admin, an operator.
	@BeforeEach
	void start() throws Exception {
		// Server.start constructs the plugin, registers its commands and calls onEnable, so a
		// second call, as in the disable test, runs a new plugin on the same folder.
		server = Server.start(folder, new PrintStream(printed, true, "UTF-8"));
		// "op admin" comes before "join admin": op creates the player and marks it operator, and
		// join then puts that same player online.
		type("join alice", "join bob", "join carol", "op admin", "join admin");
	}

	//What the players received while the lines were handled, colour codes taken out.
	private String type(String... lines) throws Exception {
		// Clearing first means the assertions see only this call's messages, not the setup lines
		// or earlier steps.
		printed.reset();
		for(String line : lines){
			server.handle(line);
		}
		raw = printed.toString("UTF-8");
		// "§." drops the section sign and the one character after it, so "§7[Team§7] §fbob"
		// becomes "[Team] bob".
		return raw.replaceAll("§.", "");
	}

	//alice owns Team, and bob is a member.
	private void team() throws Exception {
		// The invite must come before the accept; afterwards /jgc list shows "alice, bob".
		type("alice: /jgc create Team", "alice: /jgc invite bob", "bob: /jgc accept");
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(folder, "plugins/JGroupChat/" + name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void enableWritesTheFilesAndRegistersTheCommands() throws Exception {
		assertTrue(read("config.yml").contains("OwnerInvite: true"));
		assertTrue(new File(folder, "plugins/JGroupChat/data.yml").exists());
		// The reply proves the jgroupchat command was registered from plugin.yml, since an
		// unregistered label gives "Unknown command.".
		assertTrue(type("alice: /jgroupchat").contains("[alice] JGroupChat 1.0"));
	}

	@Test
	void disableSavesTheChatsAndTheNextStartLoadsThem() throws Exception {
		team();
		// "stop" calls onDisable, which must write data.yml; bob's toggle is saved too and is
		// checked after the restart, where his plain line goes to the group and not as "<bob>".
		type("bob: /jgc toggle", "stop");
		assertTrue(read("data.yml").contains("chatOwner"));
		// The restart rejoins the same names, and because player UUIDs are derived from the name,
		// the saved membership matches them again.
		start();
		assertTrue(type("alice: /jgc list").contains("[alice] Team player list: alice, bob"));
		String said = type("bob: back again");
		assertTrue(said.contains("[alice] [Team] bob: back again"));
		assertFalse(said.contains("<bob>"));
		// Only owners may invite, so this shows alice's ownership was loaded back.
		assertTrue(type("alice: /jgc invite carol").contains("[carol] alice invited you to join Team"));
	}

	@Test
	void helpShowsTheLinesThePlayerMayUse() throws Exception {
		String help = type("bob: /jgc");
		assertTrue(help.contains("[bob] /Jgc Deny - Decline an invite request."));
		// The reload line is shown only to players allowed to reload, which bob is not.
		assertFalse(help.contains("/Jgc Reload"));
		assertTrue(type("admin: /jgc").contains("[admin] /Jgc Reload - Reload the JGroupChat config."));
		// The alias, the help word and an unknown subcommand all fall back to the help list.
		for(String label : new String[]{"jgroupchat", "chat", "jgc help", "jgc nonsense"}){
			assertTrue(type("bob: /" + label).contains("[bob] /Jgc Create (Chat Name) - Create a chat."), label);
		}
	}

	@Test
	void createMakesAChat() throws Exception {
		assertTrue(type("alice: /jgc create Team").contains("[alice] You have created the chat: Team"));
	}

	@Test
	void createChecksTheName() throws Exception {
		assertTrue(type("bob: /jgc create").contains("[bob] You must enter a chat name."));
		// Seventeen letters, one over the 16-character limit.
		assertTrue(type("bob: /jgc create ABCDEFGHIJKLMNOPQ").contains("[bob] The max chat name length is 16 characters."));
		// bob is not an operator, so "&aBob&ls&kX" loses its colour codes and becomes "BobsX"; raw
		// is checked because type() would strip codes anyway.
		type("bob: /jgc create &aBob&ls&kX");
		assertTrue(raw.contains("chat: BobsX"));
		// The name is compared after stripping, so carol's plain "BobsX" clashes with bob's chat.
		assertTrue(type("carol: /jgc create BobsX").contains("[carol] BobsX is already in use."));
		assertTrue(type("bob: /jgc create Other").contains("[bob] You are already in a chat."));
		// An operator's codes are kept and turned into section signs.
		type("admin: /jgc create &aAdm&ls&kX");
		assertTrue(raw.contains("chat: §aAdm§ls§kX"));
	}

	@Test
	void inviteReachesAnOnlinePlayer() throws Exception {
		type("alice: /jgc create Team");
		String said = type("alice: /jgc invite bob");
		assertTrue(said.contains("[alice] bob was invited to Team"));
		assertTrue(said.contains("[bob] alice invited you to join Team"));
		// dave never joined, so he is not online.
		assertTrue(type("alice: /jgc invite dave").contains("[alice] dave is not online."));
		type("carol: /jgc create Other");
		assertTrue(type("alice: /jgc invite carol").contains("[alice] carol is already in a chat."));
	}

	@Test
	void onlyOwnersAndOverrideHoldersInviteAndRemove() throws Exception {
		team();
		// admin joins without an invite and becomes a member but not an owner.
		type("admin: /jgc join Team");
		assertTrue(type("bob: /jgc invite carol").contains("[bob] You do not have access to invite a player."));
		assertTrue(type("bob: /jgc remove admin").contains("[bob] You do not have access to remove a player."));
		assertTrue(type("admin: /jgc invite carol").contains("[carol] admin invited you to join Team"));
		// admin is not an owner here, so this invite and removal pass only through the override
		// permission.
		assertTrue(type("admin: /jgc remove bob").contains("[alice] Team: bob was removed from the chat."));
	}

	@Test
	void inviteExpiresAfter1200Ticks() throws Exception {
		type("alice: /jgc create Team", "alice: /jgc invite bob");
		// At 20 ticks a second, 1200 ticks is one minute; the scheduler only advances when tick()
		// is called by hand.
		for(int i = 0; i < 1200; i++){
			server.getScheduler().tick();
		}
		assertTrue(type("bob: /jgc accept").contains("[bob] You do not have an invite."));
	}

	@Test
	void acceptJoinsTheChat() throws Exception {
		type("alice: /jgc create Team", "alice: /jgc invite bob");
		String said = type("bob: /jgc accept");
		assertTrue(said.contains("[alice] Team: bob has joined the chat."));
		assertTrue(said.contains("[bob] Team: bob has joined the chat."));
		// The first accept uses up the invite.
		assertTrue(type("bob: /jgc accept").contains("[bob] You do not have an invite."));
	}

	@Test
	void denyDropsTheInvite() throws Exception {
		type("alice: /jgc create Team", "alice: /jgc invite bob");
		assertTrue(type("bob: /jgc deny").contains("[bob] You have declined the invite request."));
		assertTrue(type("bob: /jgc accept").contains("[bob] You do not have an invite."));
		// A second deny finds no invite either.
		assertTrue(type("bob: /jgc deny").contains("[bob] You do not have an invite."));
	}

	@Test
	void leaveTakesAMemberOut() throws Exception {
		team();
		assertTrue(type("bob: /jgc leave").contains("[alice] Team: bob has left the chat."));
		assertTrue(type("alice: /jgc list").contains("[alice] Team player list: alice"));
	}

	@Test
	void theLastOwnerLeavingClosesTheChatButAMemberLeavingAColouredChatDoesNot() throws Exception {
		// bob is taken out three ways (leave, remove, clear player) and the chat must stay open
		// each time, since admin, its owner, is still in it.
		type("admin: /jgc create &aTeam", "admin: /jgc invite bob", "bob: /jgc accept");
		assertFalse(type("bob: /jgc leave").contains("The chat has closed."));
		type("admin: /jgc invite bob", "bob: /jgc accept");
		assertFalse(type("admin: /jgc remove bob").contains("The chat has closed."));
		type("admin: /jgc invite bob", "bob: /jgc accept");
		assertFalse(type("admin: /jgc clear player bob").contains("The chat has closed."));
		// The name shows as "Team" because type() strips the "&a" colour kept for the operator.
		assertTrue(type("admin: /jgc list").contains("[admin] Team player list: admin"));
		type("admin: /jgc invite bob", "bob: /jgc accept");
		// admin is the last owner, so his leaving closes the chat for bob.
		assertTrue(type("admin: /jgc leave").contains("[bob] Team: The chat has closed."));
		assertTrue(type("bob: /jgc list").contains("[bob] You are not in a chat."));
	}

	@Test
	void listShowsTheMembers() throws Exception {
		team();
		assertTrue(type("bob: /jgc list").contains("[bob] Team player list: alice, bob"));
	}

	@Test
	void removeTakesAMemberOut() throws Exception {
		team();
		assertTrue(type("alice: /jgc remove bob").contains("[bob] Team: bob was removed from the chat."));
		assertTrue(type("bob: /jgc list").contains("[bob] You are not in a chat."));
		assertTrue(type("alice: /jgc remove alice").contains("[alice] You can not remove yourself from a chat."));
		assertTrue(type("alice: /jgc remove carol").contains("[alice] carol is not in your chat."));
	}

	@Test
	void addOwnerMakesACoOwner() throws Exception {
		team();
		assertTrue(type("bob: /jgc addowner bob").contains("[bob] You do not have access to add an owner."));
		assertTrue(type("alice: /jgc addowner bob").contains("[bob] Team: bob is now a chat owner."));
		// bob is now also an owner, so alice leaving does not close the chat.
		assertFalse(type("alice: /jgc leave").contains("The chat has closed."));
		assertTrue(type("bob: /jgc invite carol").contains("[carol] bob invited you to join Team"));
	}

	@Test
	void toggleSwitchesBetweenSlashCAndNormalChat() throws Exception {
		team();
		assertTrue(type("bob: /jgc toggle").contains("[bob] You can now send messages though normal chat."));
		// With toggle on, /c is refused and the player is told how to switch back.
		assertTrue(type("bob: /c hi").contains("[bob] To use '/c', type '/Chat Toggle'."));
		assertTrue(type("bob: /jgc toggle").contains("[bob] You can now send messages with '/c'."));
		// Toggled back, plain chat reaches everyone, including carol, who is in no chat.
		assertTrue(type("bob: hello").contains("[carol] <bob> hello"));
	}

	@Test
	void slashCSendsToTheGroup() throws Exception {
		team();
		// The "&l" from a non-operator is stripped, so the text arrives as "hi there"; raw then
		// shows the grey and white format.
		String said = type("bob: /c hi &lthere");
		assertTrue(said.contains("[alice] [Team] bob: hi there"));
		assertTrue(said.contains("[bob] [Team] bob: hi there"));
		assertFalse(said.contains("[carol]"));
		assertTrue(raw.contains("§7[Team§7] §fbob§7: §fhi there"));
		// A dollar sign must reach the group unchanged.
		assertTrue(type("bob: /c costs $5").contains("[alice] [Team] bob: costs $5"));
		// admin's "&l" is kept and follows the white code, as "§f§lbold".
		type("admin: /jgc join Team", "admin: /c &lbold");
		assertTrue(raw.contains("§7: §f§lbold"));
	}

	@Test
	void normalChatGoesToTheGroupWhenToggled() throws Exception {
		team();
		String said = type("bob: /jgc toggle", "bob: hello");
		assertTrue(said.contains("[alice] [Team] bob: hello"));
		assertTrue(type("bob: costs $5").contains("[alice] [Team] bob: costs $5"));
		// said holds the output of both lines typed together above.
		assertFalse(said.contains("<bob> hello"));
	}

	@Test
	void adminClearsAPlayerAChatOrAllChats() throws Exception {
		team();
		assertTrue(type("admin: /jgc clear player bob").contains("[admin] bob was removed from their current chat."));
		assertTrue(type("alice: /jgc list").contains("[alice] Team player list: alice"));
		type("carol: /jgc create Other");
		// Closing Other tells its member carol, and Team stays, as the chat list then shows.
		assertTrue(type("admin: /jgc clear chat Other").contains("[carol] Other: The chat has closed."));
		assertTrue(type("admin: /jgc chatlist").contains("[admin] Chat list: Team"));
		// "all" closes every chat and tells each member.
		String said = type("admin: /jgc clear chat all");
		assertTrue(said.contains("[alice] Team: The chat has closed."));
		assertTrue(said.contains("[admin] All chats have been removed."));
		assertTrue(type("alice: /jgc list").contains("[alice] You are not in a chat."));
	}

	@Test
	void adminListsAllChats() throws Exception {
		type("alice: /jgc create Team", "bob: /jgc create &aOther");
		assertTrue(type("admin: /jgc chatlist").contains("[admin] Chat list: "));
		// Each chat name is followed by the §6 code, which only raw can show.
		assertTrue(raw.contains("Team§6") && raw.contains("Other§6"));
		// bob lacks the permission and gets the version header instead.
		assertTrue(type("bob: /jgc chatlist").contains("[bob] JGroupChat 1.0"));
	}

	@Test
	void adminGetsInfoOnAPlayerOrAChat() throws Exception {
		team();
		assertTrue(type("admin: /jgc info player bob").contains("[admin] bob is in the chat: Team"));
		assertTrue(type("admin: /jgc info player carol").contains("[admin] carol is not in a chat."));
		assertTrue(type("admin: /jgc info chat Team").contains("[admin] Team player list: alice, bob"));
		assertTrue(type("admin: /jgc info chat None").contains("[admin] None is not a chat."));
	}

	@Test
	void adminJoinsAnyChat() throws Exception {
		team();
		assertTrue(type("admin: /jgc join Team").contains("[alice] Team: admin has joined the chat."));
		// carol lacks the join permission and gets the version header instead.
		assertTrue(type("carol: /jgc join Team").contains("[carol] JGroupChat 1.0"));
	}

	@Test
	void adminReloadsTheConfig() throws Exception {
		team();
		// The file is overwritten with OwnerInvite false; after reload bob, who is not an owner,
		// can invite.
		Files.write(new File(folder, "plugins/JGroupChat/config.yml").toPath(), "OwnerInvite: false\n".getBytes(StandardCharsets.UTF_8));
		assertTrue(type("admin: /jgc reload").contains("[admin] JGroupChat has been reloaded."));
		assertTrue(type("bob: /jgc invite carol").contains("[carol] bob invited you to join Team"));
	}
}
