package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

/**
 * Since Android 8 dnsjava can't find the device's DNS servers by itself:
 * point the lookup at the DNS servers of the active network, over TCP.
 * Where the network lists none, the lookup keeps the resolver it was given.
 */
fun Lookup.prepare(context: Context) {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = connectivityManager.activeNetwork ?: return
    val servers = connectivityManager.getLinkProperties(network)?.dnsServers.orEmpty()
    if (servers.isEmpty()) return

    val resolver = ExtendedResolver(servers.map { SimpleResolver(it) })
    resolver.setTCP(true)
    setResolver(resolver)
}
