-- Stand-in for a gateway (transport) to another network: ICQ, Yahoo!, MSN and AIM can't be
-- reached from here. Loaded by stubs/prosody.cfg.lua for icq., yahoo., msn. and aim.localhost,
-- it does the registration part of a transport and nothing more: a jabber:iq:register get is
-- answered with instructions and the fields it asks for (username, password), plus registered
-- and the stored username when the asker has registered already; a set stores the registration.
local st = require "util.stanza";
local jid_bare = require "util.jid".bare;

local registrations = module:open_store("registrations");
local network = module.host:match("^[^.]+"):upper();

module:hook("iq-get/host/jabber:iq:register:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local registration = registrations:get(jid_bare(stanza.attr.from));
	local reply = st.reply(stanza):query("jabber:iq:register")
		:text_tag("instructions", "Enter your " .. network .. " username and password.");
	if registration then
		reply:tag("registered"):up():text_tag("username", registration.username);
	else
		reply:tag("username"):up();
	end
	origin.send(reply:tag("password"));
	return true;
end);

module:hook("iq-set/host/jabber:iq:register:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	registrations:set(jid_bare(stanza.attr.from), {
		username = query:get_child_text("username"),
		password = query:get_child_text("password"),
	});
	origin.send(st.reply(stanza));
	return true;
end);
