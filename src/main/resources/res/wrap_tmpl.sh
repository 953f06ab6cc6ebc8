#!/bin/bash
# Starts Encryption Wizard from its JAR file, passing on every argument given to this script.
# Written on %1$tF at %1$tT by %2$s, from the Java and JVM options of that session.

# The Java commands that ran the program then; the first one still executable is used, and
# plain "java" from the PATH otherwise.
JAVA=java
for candidate in %3$s; do
    if [ -x "$candidate" ]; then
        JAVA="$candidate"
        break
    fi
done

exec env%6$s "$JAVA" %5$s -jar '%4$s' "$@"
