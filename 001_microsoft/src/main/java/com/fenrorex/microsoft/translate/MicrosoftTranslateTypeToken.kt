/*
 * Generic Gson type token subclass for an arbitrary type parameter.
 */
package com.fenrorex.microsoft.translate

import com.google.gson.reflect.TypeToken

class MicrosoftTranslateTypeToken<T> : TypeToken<T>()
