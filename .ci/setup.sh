# Sourced by .ci/run and start.sh: installs what the build needs when it is missing, and starts
# prosody, the XMPP server, until the sourcing script ends.
missing=()
command -v aapt >/dev/null || missing+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing+=(android-framework-res)
command -v unzip >/dev/null || missing+=(unzip)
if [ ${#missing[@]} -gt 0 ]; then
  apt-get install -y "${missing[@]}" || { apt-get update && apt-get install -y "${missing[@]}"; }
fi

# Debian's prosody serves the test domain on 127.0.0.1:5222 with .ci/prosody.cfg.lua, its data in a
# temporary directory; the accounts are the XMPP ones of the BroadWorks stand-in's data file. It is
# stopped when the script that sources this one ends.
if ! command -v prosody >/dev/null; then
  apt-get install -y prosody || { apt-get update && apt-get install -y prosody; }
  # the package starts the system's own instance; the tests run their own
  invoke-rc.d prosody stop >/dev/null 2>&1 || true
fi
prosody_dir=$(mktemp -d)
stop_prosody() {
  if [ -f "$prosody_dir/prosody.pid" ]; then kill "$(cat "$prosody_dir/prosody.pid")" 2>/dev/null || true; fi
  rm -rf "$prosody_dir"
}
trap stop_prosody EXIT
cp .ci/prosody.cfg.lua "$prosody_dir/"
mkdir "$prosody_dir/certs"
python3 - stubs/com/cellcom/cellapp/standin/broadworks-users.json "$prosody_dir" <<'PY'
import json, sys
users = [u for u in json.load(open(sys.argv[1]))['users'] if u.get('xmpp')]
with open(sys.argv[2] + '/groups.txt', 'w') as groups:
    groups.write('[Users]\n')
    for u in users:
        groups.write('%s=%s %s\n' % (u['xmpp']['jid'], u.get('firstName', ''), u.get('lastName', '')))
with open(sys.argv[2] + '/accounts.txt', 'w') as accounts:
    for u in users:
        accounts.write('%s %s\n' % (u['xmpp']['jid'], u['xmpp']['password']))
PY
as_prosody=()
if [ "$(id -u)" = 0 ]; then
  chown -R prosody: "$prosody_dir"
  as_prosody=(runuser -u prosody --)
fi
export PROSODY_DATA=$prosody_dir
while read -r jid password; do
  "${as_prosody[@]}" prosodyctl --config "$prosody_dir/prosody.cfg.lua" register "${jid%@*}" "${jid#*@}" "$password" >/dev/null
done < "$prosody_dir/accounts.txt"
"${as_prosody[@]}" prosody --config "$prosody_dir/prosody.cfg.lua" -F &
for _ in $(seq 50); do
  [ -f "$prosody_dir/prosody.pid" ] && (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && break
  sleep 0.2
done
if ! { [ -f "$prosody_dir/prosody.pid" ] && kill -0 "$(cat "$prosody_dir/prosody.pid")" 2>/dev/null; }; then
  echo "prosody did not start:" >&2; cat "$prosody_dir/prosody.log" >&2 || true; exit 1
fi
