-- Debian's prosody (0.12) as the XMPP server for chat and the clan timeline's live refresh, on
-- 127.0.0.1:5222, the port the hub stand-in's /images/chat_domain.html gives (hub.xmppPort).
-- Start (foreground):  prosody -F --config xmpp/prosody.cfg.lua
-- Accounts and rooms live under /tmp/townkins-prosody; no TLS, plain authentication allowed.
run_as_root = true
data_path = "/tmp/townkins-prosody"
pidfile = "/tmp/townkins-prosody/prosody.pid"
log = { info = "/tmp/townkins-prosody/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_disabled = { "s2s" }
modules_enabled = { "roster", "saslauth", "disco", "register", "ping" }

authentication = "internal_plain"
allow_registration = true
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
-- A new room is open at once, before its creator answers the configuration form.
muc_room_locking = false

VirtualHost "localhost"

-- Country channels, named rooms and clan timeline rooms (first four characters of the client id).
Component "town-channel.localhost" "muc"
Component "town.localhost" "muc"
Component "conference.localhost" "muc"
