#!/bin/sh
# Stand-in for the on-device GCC 4.6 toolchain (arm-linux-androideabi-4.6.zip): the build packs this one
# script under each tool's name; it runs the machine's own tool of that name by absolute path (the
# caller's PATH holds only the toolchain folders) and drops --sysroot, which names the missing Android
# sysroot. The compilers print no source and caret lines, as GCC 4.6 did not.
for arg; do
	shift
	case "$arg" in
		--sysroot=*) ;;
		*) set -- "$@" "$arg" ;;
	esac
done
tool=${0##*/}
case "$tool" in
	cc|gcc) tool=gcc; set -- -fno-diagnostics-show-caret "$@" ;;
	c++|g++) tool=g++; set -- -fno-diagnostics-show-caret "$@" ;;
esac
export PATH="${0%/*}:$PATH:/usr/bin:/bin"
exec "/usr/bin/$tool" "$@"
