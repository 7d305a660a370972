package com.zaldera.mail.core.accounts.transfer

/**
 * La invitación es de una versión **más nueva** del protocolo de transferencia que la máxima que se
 * admite.
 */
class UnsupportedVersionException(val version: Int) :
    Exception("versión del protocolo de transferencia no admitida: $version")
