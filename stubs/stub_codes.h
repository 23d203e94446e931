/*
 * Stand-in code: the result codes shared by the plain stand-ins for the native libraries
 * DPJava64 and DCJava64 in this folder. Neither stand-in grants a licence, ever.
 */
#ifndef STUB_CODES_H
#define STUB_CODES_H

#define STUB_SUCCESS	0	/* success */
#define STUB_NO_DONGLE	1	/* no dongle attached */
#define STUB_BAD_DRIS	2	/* bad DRIS */
#define STUB_REFUSED	3	/* refused: no licence is granted here */
#define STUB_FILE_ERROR	4	/* file error, extended error = errno */

#endif
