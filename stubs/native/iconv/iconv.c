/*
 * Stand-in for the native iconv library (libiconv.so). The app loads it only because the real
 * barcode decoder needed it; nothing calls into it, so this library only has to load.
 * One trivial exported function keeps the shared object from being empty.
 */
int iconv_standin_loaded(void)
{
	return 1;
}
