package ru.ralvitor.rttransport

/**
 * What interfaces [RtCore] uses to look for tokens; every interface when none are given.
 */
class InitParameters(vararg tokenInterfaces: TokenInterface = TokenInterface.values()) {
    private val tokenInterfaces: Set<TokenInterface> = tokenInterfaces.toSet()

    fun isTokenInterfaceEnabled(tokenInterface: TokenInterface): Boolean = tokenInterface in tokenInterfaces

    override fun toString(): String = "InitParameters(tokenInterfaces=$tokenInterfaces)"
}
