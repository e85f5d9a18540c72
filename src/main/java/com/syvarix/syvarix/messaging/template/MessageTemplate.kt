package com.syvarix.syvarix.messaging.template

/**
 * The server's templates body: {"template": "<the patterns as a JSON array>"}.
 */
class MessageTemplate {
    var template: String? = null
}
