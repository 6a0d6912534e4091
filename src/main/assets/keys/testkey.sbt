test signing key of the build tools
