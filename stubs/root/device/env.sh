# Stand-in phone (stubs/root), sourced by su, sh and each device command beside this file: finds the
# phone's folder (GUARD_DEVICE, else target/device of this project), puts the device commands first on
# PATH and has every bash turn its builtin kill off (BASH_ENV), so no command reaches this machine.
GUARD_DEVICE_BIN="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd -P)"
GUARD_DEVICE="${GUARD_DEVICE:-$GUARD_DEVICE_BIN/../../../target/device}"
mkdir -p "$GUARD_DEVICE" && GUARD_DEVICE="$(cd "$GUARD_DEVICE" && pwd -P)" || exit 1
case ":$PATH:" in ":$GUARD_DEVICE_BIN:"*) ;; *) PATH="$GUARD_DEVICE_BIN:$PATH" ;; esac
BASH_ENV="$GUARD_DEVICE_BIN/bash_env"
export GUARD_DEVICE GUARD_DEVICE_BIN PATH BASH_ENV
enable -n kill

# The device file that the phone's path $1 stands for: /data/x is $GUARD_DEVICE/data/x.
dev_path() {
	case "$1" in
	"$GUARD_DEVICE" | "$GUARD_DEVICE"/*) printf '%s\n' "$1" ;;
	/*) printf '%s\n' "$GUARD_DEVICE$1" ;;
	*) printf '%s\n' "$PWD/$1" ;;
	esac
}

# Holds the stand-in phone's lock until the command ends, so commands run at once do not mix their writes.
dev_lock() {
	exec 9>"$GUARD_DEVICE/.lock" && flock 9
}
