/*
 * Gson type token for parsing a list of ResponeBody replies.
 */
package com.fenrorex.microsoft.translate

import com.fenrorex.microsoft.entity.ResponeBody
import com.google.gson.reflect.TypeToken

class MicrosoftTranslateReplyTypeToken : TypeToken<List<ResponeBody>>()
