#include <jni.h>
/* placeholder until the triangulation is written */
