/*
 * Lists the available reaction kinds; declaration order fixes each one's ordinal.
 */
package el.colector.model

enum class ReactionType (){
    HEART,
    THUMBS_UP,

    CELEBRATE,
    WOW,
    APPLAUSE
}
