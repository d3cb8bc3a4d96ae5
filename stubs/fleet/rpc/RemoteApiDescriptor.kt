// Stand-in for the RPC layer's API descriptor: names the API's type.
package fleet.rpc

data class RemoteApiDescriptor<T : Any>(val apiClass: Class<T>)

inline fun <reified T : Any> remoteApiDescriptor(): RemoteApiDescriptor<T> = RemoteApiDescriptor(T::class.java)
