-- Prosody configuration for the tests: the XMPP server of the test domain, on loopback only.
-- .ci/run copies this file into a temporary directory, sets PROSODY_DATA to that directory and
-- starts prosody with it (see README).

data_path = ENV_PROSODY_DATA
pidfile = ENV_PROSODY_DATA .. "/prosody.pid"
log = { info = ENV_PROSODY_DATA .. "/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
component_ports = { 5347 }
http_ports = { }
https_ports = { }
admin_socket = ENV_PROSODY_DATA .. "/prosody.sock"

modules_enabled = {
	"roster"; "saslauth"; "disco"; "private"; "vcard"; "ping"; "posix"; "groups";
}
modules_disabled = { "s2s" }

-- Smack 3.2.1 can't do SCRAM; on loopback it logs in with SASL PLAIN and no TLS.
authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true

storage = "internal"
-- Shared roster: every user of the test domain has the others as contacts (written by .ci/run).
groups_file = ENV_PROSODY_DATA .. "/groups.txt"

VirtualHost "example.com"

Component "conference.example.com" "muc"
	-- occupants see each other's real JIDs
	muc_room_default_public_jids = true
	-- Smack 3.2.1's MultiUserChat.create() doesn't take prosody's answer to a new room, so the
	-- client makes a room by joining it; the room is open at once.
	muc_room_locking = false

-- The stand-in guest client service of My Rooms connects here (stubs/.../GuestClientService).
Component "guest.example.com"
	component_secret = "guest-secret"
