-- Test server for uMessenger: Prosody serving VirtualHost "localhost" on port 5222 of this
-- machine, plain client connections only. server.sh starts it with PROSODY_DATA set to a
-- throwaway folder. The transports icq., yahoo., msn. and aim.localhost are the stand-in
-- mod_gateway_transport.lua beside this file.
local here = os.getenv("PROSODY_DATA")
plugin_paths = { os.getenv("PROSODY_STUBS") }

run_as_root = true
pidfile = here .. "/prosody.pid"
data_path = here
certificates = here
log = { info = here .. "/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "legacyauth", "register", "roster", "presence", "message" }
modules_disabled = { "s2s", "offline" }

c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
authentication = "internal_plain"
storage = "internal"

VirtualHost "localhost"

for _, network in ipairs({ "icq", "yahoo", "msn", "aim" }) do
	Component (network .. ".localhost") "gateway_transport"
end
