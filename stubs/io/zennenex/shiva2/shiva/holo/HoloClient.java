// Stand-in for the Shiva client library's HoloClient, which can't be had.
package io.zennenex.shiva2.shiva.holo;

public class HoloClient {
}
