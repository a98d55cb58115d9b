/*
 * Builds the English GUI strings as a key-to-text Hashtable, the kind Translations expects to find
 * in its table of languages under a language key. Command labels share the cmd. prefix, and each
 * mode has a bare name and a status. form with the Mode: wording.
 */
package com.dalvivik.i18n.text;

import java.util.Hashtable;

/**
 * The English texts of the GUI, by key.
 */
public class EnglishTexts {
	public Hashtable getTexts() {
		// Built anew on every call, so changes a caller makes to one table never reach another's.
		Hashtable texts = new Hashtable();
		texts.put("cmd.select", "Select");
		texts.put("cmd.back", "Back");
		texts.put("cmd.ok", "OK");
		texts.put("cmd.cancel", "Cancel");
		texts.put("cmd.options", "Options");
		texts.put("cmd.update", "Update");
		texts.put("cmd.submit_online", "Submit online");
		texts.put("cmd.send_sms", "Send SMS");
		texts.put("status", "Status");
		texts.put("status.offline", "Mode: Offline");
		texts.put("status.private", "Mode: Private");
		texts.put("status.public", "Mode: Public");
		texts.put("private", "Private");
		texts.put("public", "Public");
		texts.put("offline", "Offline");
		texts.put("add_buddy", "Add buddy");
		texts.put("enter_email", "Enter e-mail");
		texts.put("from_phonebook", "From phone book");
		texts.put("tools", "Tools");
		texts.put("settings", "Settings");
		texts.put("tip_friend", "Tip a friend");
		texts.put("application_log", "Application log");
		texts.put("nmea_data", "NMEA data");
		texts.put("memory_net_usage", "Memory/net usage");
		texts.put("help", "Help");
		texts.put("about", "About");
		return texts;
	}
}
