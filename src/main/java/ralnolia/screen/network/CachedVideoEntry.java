package ralnolia.screen.network;

/**
 * Un vídeo que el cliente ya tiene en caché, con el tamaño del archivo en bytes.
 */
public record CachedVideoEntry(String fileName, long size) {
}
