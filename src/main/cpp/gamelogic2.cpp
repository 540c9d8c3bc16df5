// The JNI glue between lanvotec.magictowers.jni (GameEngine, Node, Card) and the engine.
//
// Card and Node peers hold a handle in mPointer: 1 + the card index for a card (the wild card is
// the 53rd), KHoleHandle for the hole card, whose face is whatever card is in the hole, and
// 1 + the place for a node. Peers are made once per deal and dropped when a new deal starts.
// The engine is guarded by one lock; events go to GameEventCallback after it is released.
#include <jni.h>

#include <mutex>
#include <vector>

#include "gameengine.h"

namespace
{
const int KHoleHandle = 100;

std::recursive_mutex sLock;
GameEngine* sEngine = 0;

jclass sCardClass = 0;
jclass sNodeClass = 0;
jclass sListClass = 0;
jclass sCallbackClass = 0;
jclass sLogClass = 0;
jobject sCardPeers[GameEngine::KCardCount + 1];
jobject sHolePeer = 0;
jobject sNodePeers[CardNode::KNodeCount];

jclass globalClass(JNIEnv* aEnv, const char* aName)
{
    jclass local = aEnv->FindClass(aName);
    jclass global = (jclass)aEnv->NewGlobalRef(local);
    aEnv->DeleteLocalRef(local);
    return global;
}

GameEngine& engine(JNIEnv* aEnv)
{
    if (!sEngine)
    {
        sEngine = new GameEngine();
        sCardClass = globalClass(aEnv, "lanvotec/magictowers/jni/Card");
        sNodeClass = globalClass(aEnv, "lanvotec/magictowers/jni/Node");
        sListClass = globalClass(aEnv, "java/util/ArrayList");
        sCallbackClass = globalClass(aEnv, "lanvotec/magictowers/jni/GameEventCallback");
        sLogClass = globalClass(aEnv, "android/util/Log");
    }
    return *sEngine;
}

// A new deal gets new peers.
void dropPeers(JNIEnv* aEnv)
{
    for (int i = 0; i <= GameEngine::KCardCount; i++)
    {
        if (sCardPeers[i])
            aEnv->DeleteGlobalRef(sCardPeers[i]);
        sCardPeers[i] = 0;
    }
    if (sHolePeer)
        aEnv->DeleteGlobalRef(sHolePeer);
    sHolePeer = 0;
    for (int p = 0; p < CardNode::KNodeCount; p++)
    {
        if (sNodePeers[p])
            aEnv->DeleteGlobalRef(sNodePeers[p]);
        sNodePeers[p] = 0;
    }
}

jint handleOf(JNIEnv* aEnv, jobject aPeer)
{
    if (!aPeer)
        return 0;
    jclass cls = aEnv->GetObjectClass(aPeer);
    jint handle = aEnv->GetIntField(aPeer, aEnv->GetFieldID(cls, "mPointer", "I"));
    aEnv->DeleteLocalRef(cls);
    return handle;
}

void setHandle(JNIEnv* aEnv, jobject aPeer, jint aHandle)
{
    jclass cls = aEnv->GetObjectClass(aPeer);
    aEnv->SetIntField(aPeer, aEnv->GetFieldID(cls, "mPointer", "I"), aHandle);
    aEnv->DeleteLocalRef(cls);
}

// The card index a card handle stands for now, or -1.
int cardIndex(JNIEnv* aEnv, jint aHandle)
{
    if (aHandle == KHoleHandle)
        return engine(aEnv).hole();
    if (aHandle >= 1 && aHandle <= GameEngine::KCardCount + 1)
        return aHandle - 1;
    return -1;
}

jobject newPeer(JNIEnv* aEnv, jint aHandle)
{
    jobject local = aEnv->NewObject(sCardClass, aEnv->GetMethodID(sCardClass, "<init>", "(I)V"), aHandle);
    jobject global = aEnv->NewGlobalRef(local);
    aEnv->DeleteLocalRef(local);
    return global;
}

jobject cardPeer(JNIEnv* aEnv, int aCard)
{
    if (!sCardPeers[aCard])
        sCardPeers[aCard] = newPeer(aEnv, aCard + 1);
    return sCardPeers[aCard];
}

jobject holePeer(JNIEnv* aEnv)
{
    if (!sHolePeer)
        sHolePeer = newPeer(aEnv, KHoleHandle);
    return sHolePeer;
}

jobject nodePeer(JNIEnv* aEnv, int aPlace)
{
    if (aPlace < 0)
        return 0;
    if (!sNodePeers[aPlace])
    {
        jobject card = cardPeer(aEnv, engine(aEnv).nodes()[aPlace].mCard);
        jobject local = aEnv->NewObject(sNodeClass,
            aEnv->GetMethodID(sNodeClass, "<init>", "(Llanvotec/magictowers/jni/Card;I)V"), card, aPlace + 1);
        sNodePeers[aPlace] = aEnv->NewGlobalRef(local);
        aEnv->DeleteLocalRef(local);
    }
    return sNodePeers[aPlace];
}

jobject nodeList(JNIEnv* aEnv, const std::vector<int>& aPlaces)
{
    jobject list = aEnv->NewObject(sListClass, aEnv->GetMethodID(sListClass, "<init>", "()V"));
    jmethodID add = aEnv->GetMethodID(sListClass, "add", "(Ljava/lang/Object;)Z");
    for (size_t i = 0; i < aPlaces.size(); i++)
        aEnv->CallBooleanMethod(list, add, nodePeer(aEnv, aPlaces[i]));
    return list;
}

int placeOfNode(JNIEnv* aEnv, jobject aNode)
{
    jint handle = handleOf(aEnv, aNode);
    return (handle >= 1 && handle <= CardNode::KNodeCount) ? handle - 1 : -1;
}

// GameEventCallback's instance: null while there is no game screen.
jobject callbackInstance(JNIEnv* aEnv)
{
    return aEnv->CallStaticObjectMethod(sCallbackClass,
        aEnv->GetStaticMethodID(sCallbackClass, "getInstance", "()Llanvotec/magictowers/jni/GameEventCallback;"));
}

// Hands the events to GameEventCallback, with no lock held; nothing when it has no instance.
void dispatch(JNIEnv* aEnv, const std::vector<GameEvent>& aEvents)
{
    jobject callback = callbackInstance(aEnv);
    if (!callback)
        return;
    const char* KCard = "(Llanvotec/magictowers/jni/Card;)V";
    for (size_t i = 0; i < aEvents.size() && !aEnv->ExceptionCheck(); i++)
    {
        const GameEvent& e = aEvents[i];
        jobject card = 0;
        if (e.card >= 0)
        {
            std::lock_guard<std::recursive_mutex> guard(sLock);
            card = aEnv->NewLocalRef(cardPeer(aEnv, e.card));
        }
        switch (e.type)
        {
        case GameEvent::ELayoutCardMovedToHole:
            aEnv->CallVoidMethod(callback, aEnv->GetMethodID(sCallbackClass, "layoutCardMovedToHole",
                "(Llanvotec/magictowers/jni/Card;I)V"), card, e.arg);
            break;
        case GameEvent::EDeckCardMovedToHole:
            aEnv->CallVoidMethod(callback, aEnv->GetMethodID(sCallbackClass, "deckCardMovedToHole", KCard), card);
            break;
        case GameEvent::EWildCardMovedToHole:
            aEnv->CallVoidMethod(callback, aEnv->GetMethodID(sCallbackClass, "wildCardMovedToHole", KCard), card);
            break;
        case GameEvent::ELayoutCardChangedState:
            aEnv->CallVoidMethod(callback, aEnv->GetMethodID(sCallbackClass, "layoutCardChangedState",
                "(Llanvotec/magictowers/jni/Card;Z)V"), card, (jboolean)(e.arg != 0));
            break;
        case GameEvent::EWildCardMoveReverted:
            aEnv->CallVoidMethod(callback, aEnv->GetMethodID(sCallbackClass, "wildCardMoveReverted", "()V"));
            break;
        case GameEvent::EDeckCardMoveReverted:
            aEnv->CallVoidMethod(callback, aEnv->GetMethodID(sCallbackClass, "deckCardMoveReverted", KCard), card);
            break;
        case GameEvent::ELayoutCardMoveReverted:
            aEnv->CallVoidMethod(callback, aEnv->GetMethodID(sCallbackClass, "layoutCardMoveReverted", KCard), card);
            break;
        case GameEvent::ELevelComplete:
            aEnv->CallVoidMethod(callback, aEnv->GetMethodID(sCallbackClass, "levelComplete", "()V"));
            break;
        case GameEvent::EGameOver:
            aEnv->CallVoidMethod(callback, aEnv->GetMethodID(sCallbackClass, "gameOver", "()V"));
            break;
        case GameEvent::EInvalidCardSelected:
            aEnv->CallVoidMethod(callback, aEnv->GetMethodID(sCallbackClass, "invalidCardSelected", "()V"));
            break;
        case GameEvent::EPileRemoved:
            aEnv->CallVoidMethod(callback, aEnv->GetMethodID(sCallbackClass, "pileRemoved", "(I)V"), e.arg);
            break;
        case GameEvent::EPileRemoveReverted:
            aEnv->CallVoidMethod(callback, aEnv->GetMethodID(sCallbackClass, "pileRemoveReverted", "(I)V"), e.arg);
            break;
        }
        if (card)
            aEnv->DeleteLocalRef(card);
    }
    aEnv->DeleteLocalRef(callback);
}

typedef std::lock_guard<std::recursive_mutex> Guard;
}

#define ENGINE_METHOD(type, name) extern "C" JNIEXPORT type JNICALL Java_lanvotec_magictowers_jni_GameEngine_##name
#define NODE_METHOD(type, name) extern "C" JNIEXPORT type JNICALL Java_lanvotec_magictowers_jni_Node_##name
#define CARD_METHOD(type, name) extern "C" JNIEXPORT type JNICALL Java_lanvotec_magictowers_jni_Card_##name

ENGINE_METHOD(void, initCpp)(JNIEnv* env, jobject self)
{
    Guard guard(sLock);
    engine(env);
    setHandle(env, self, 1);
}

// A call that only runs one engine member under the lock
#define ENGINE_CALL(type, name) ENGINE_METHOD(type, name)(JNIEnv* env, jobject) { Guard guard(sLock); return (type) engine(env).name(); }

ENGINE_CALL(jboolean, isGamePaused)
ENGINE_CALL(void, pauseGame)
ENGINE_CALL(void, resumeGame)
ENGINE_CALL(void, restartGameTimer)
ENGINE_CALL(jlong, gameScore)
ENGINE_CALL(jint, deckCardsLeftBonus)
ENGINE_CALL(jint, timeBonus)
ENGINE_CALL(jint, roundNumberBonus)
ENGINE_CALL(jint, wildCardBonus)
ENGINE_CALL(jint, cardRun)
ENGINE_CALL(jint, gameRound)
ENGINE_CALL(jboolean, isDeckEmpty)

ENGINE_METHOD(void, saveState)(JNIEnv* env, jobject)
{
    std::vector<unsigned char> state;
    {
        Guard guard(sLock);
        state = engine(env).save();
    }
    jobject callback = callbackInstance(env);
    if (!callback)
        return;
    jbyteArray data = env->NewByteArray((jsize)state.size());
    env->SetByteArrayRegion(data, 0, (jsize)state.size(), (const jbyte*)state.data());
    env->CallVoidMethod(callback, env->GetMethodID(sCallbackClass, "saveGameState", "([BI)V"), data, (jint)state.size());
    env->DeleteLocalRef(data);
    env->DeleteLocalRef(callback);
}

ENGINE_METHOD(void, loadGame)(JNIEnv* env, jobject, jbyteArray data, jint length)
{
    jsize size = data ? env->GetArrayLength(data) : 0;
    if (length > size)
        length = size;
    std::vector<unsigned char> bytes(length > 0 ? length : 0);
    if (length > 0)
        env->GetByteArrayRegion(data, 0, length, (jbyte*)bytes.data());
    Guard guard(sLock);
    if (engine(env).load(bytes.data(), length))
        dropPeers(env);
}

ENGINE_METHOD(void, createNewGame)(JNIEnv* env, jobject)
{
    Guard guard(sLock);
    engine(env).createNewGame();
    dropPeers(env);
}

ENGINE_METHOD(void, createNextLevel)(JNIEnv* env, jobject)
{
    Guard guard(sLock);
    engine(env).createNextLevel();
    dropPeers(env);
}

ENGINE_METHOD(jboolean, cardSelected)(JNIEnv* env, jobject, jobject card)
{
    std::vector<GameEvent> events;
    bool moved;
    {
        Guard guard(sLock);
        moved = engine(env).cardSelected(cardIndex(env, handleOf(env, card)), events);
    }
    dispatch(env, events);
    return moved;
}

ENGINE_METHOD(void, showNextDeckCard)(JNIEnv* env, jobject)
{
    std::vector<GameEvent> events;
    {
        Guard guard(sLock);
        engine(env).showNextDeckCard(events);
    }
    dispatch(env, events);
}

ENGINE_METHOD(void, revertLastMove)(JNIEnv* env, jobject)
{
    std::vector<GameEvent> events;
    {
        Guard guard(sLock);
        engine(env).revertLastMove(events);
    }
    dispatch(env, events);
}

ENGINE_METHOD(jobject, holeCard)(JNIEnv* env, jobject)
{
    Guard guard(sLock);
    return env->NewLocalRef(holePeer(env));
}

ENGINE_METHOD(jobject, wildCard)(JNIEnv* env, jobject)
{
    Guard guard(sLock);
    return env->NewLocalRef(cardPeer(env, GameEngine::KWildCard));
}

ENGINE_METHOD(jobjectArray, remainingDeck)(JNIEnv* env, jobject)
{
    Guard guard(sLock);
    std::vector<int> deck = engine(env).deck();
    jobjectArray result = env->NewObjectArray((jsize)deck.size(), sCardClass, 0);
    for (size_t i = 0; i < deck.size(); i++)
        env->SetObjectArrayElement(result, (jsize)i, cardPeer(env, deck[i]));
    return result;
}

ENGINE_METHOD(jobject, rootLeftNode)(JNIEnv* env, jobject)
{
    Guard guard(sLock);
    return env->NewLocalRef(nodePeer(env, engine(env).root(0)));
}

ENGINE_METHOD(jobject, rootCenterNode)(JNIEnv* env, jobject)
{
    Guard guard(sLock);
    return env->NewLocalRef(nodePeer(env, engine(env).root(1)));
}

ENGINE_METHOD(jobject, rootRightNode)(JNIEnv* env, jobject)
{
    Guard guard(sLock);
    return env->NewLocalRef(nodePeer(env, engine(env).root(2)));
}

ENGINE_METHOD(void, printLayout)(JNIEnv* env, jobject)
{
    std::string text;
    {
        Guard guard(sLock);
        text = engine(env).layoutText();
    }
    jstring tag = env->NewStringUTF("GameEngine");
    jstring message = env->NewStringUTF(text.c_str());
    env->CallStaticIntMethod(sLogClass, env->GetStaticMethodID(sLogClass, "d", "(Ljava/lang/String;Ljava/lang/String;)I"), tag, message);
    env->DeleteLocalRef(tag);
    env->DeleteLocalRef(message);
}

NODE_METHOD(void, initCpp)(JNIEnv* env, jobject self, jint handle)
{
    setHandle(env, self, handle);
}

NODE_METHOD(jboolean, hasChildren)(JNIEnv* env, jobject self)
{
    Guard guard(sLock);
    int place = placeOfNode(env, self);
    return place >= 0 && !engine(env).children(place).empty();
}

NODE_METHOD(jobject, children)(JNIEnv* env, jobject self)
{
    Guard guard(sLock);
    int place = placeOfNode(env, self);
    return nodeList(env, place >= 0 ? engine(env).children(place) : std::vector<int>());
}

NODE_METHOD(jboolean, hasParents)(JNIEnv* env, jobject self)
{
    Guard guard(sLock);
    int place = placeOfNode(env, self);
    return place >= 0 && !engine(env).parents(place).empty();
}

NODE_METHOD(jobject, parents)(JNIEnv* env, jobject self)
{
    Guard guard(sLock);
    int place = placeOfNode(env, self);
    return nodeList(env, place >= 0 ? engine(env).parents(place) : std::vector<int>());
}

NODE_METHOD(jobject, getCard)(JNIEnv* env, jobject self)
{
    Guard guard(sLock);
    int place = placeOfNode(env, self);
    return place >= 0 ? env->NewLocalRef(cardPeer(env, engine(env).nodes()[place].mCard)) : 0;
}

NODE_METHOD(void, deleteNode)(JNIEnv* env, jobject, jobject node)
{
    Guard guard(sLock);
    int place = placeOfNode(env, node);
    if (place >= 0)
        engine(env).removeNode(place);
}

CARD_METHOD(void, initCpp)(JNIEnv* env, jobject self, jint handle)
{
    setHandle(env, self, handle);
}

CARD_METHOD(jint, getSuit)(JNIEnv* env, jobject self)
{
    Guard guard(sLock);
    int card = cardIndex(env, handleOf(env, self));
    return card >= 0 ? engine(env).card(card).suit() : ESuitNone;
}

CARD_METHOD(jint, getValue)(JNIEnv* env, jobject self)
{
    Guard guard(sLock);
    int card = cardIndex(env, handleOf(env, self));
    return card >= 0 ? engine(env).card(card).value() : ECardNone;
}

CARD_METHOD(jboolean, isFaceup)(JNIEnv* env, jobject self)
{
    Guard guard(sLock);
    jint handle = handleOf(env, self);
    int card = cardIndex(env, handle);
    return handle == KHoleHandle || (card >= 0 && engine(env).card(card).faceUp());
}

CARD_METHOD(void, reset)(JNIEnv* env, jobject self)
{
    Guard guard(sLock);
    int card = cardIndex(env, handleOf(env, self));
    if (card >= 0)
        engine(env).card(card).reset();
}

CARD_METHOD(void, setFaceUp)(JNIEnv* env, jobject self, jboolean faceUp)
{
    Guard guard(sLock);
    jint handle = handleOf(env, self);
    int card = cardIndex(env, handle);
    if (card >= 0 && handle != KHoleHandle)
        engine(env).card(card).setFaceUp(faceUp);
}

CARD_METHOD(jboolean, equals)(JNIEnv* env, jobject self, jobject other)
{
    Guard guard(sLock);
    int a = cardIndex(env, handleOf(env, self));
    int b = cardIndex(env, handleOf(env, other));
    return a >= 0 && b >= 0 && engine(env).card(a).equals(engine(env).card(b));
}

CARD_METHOD(void, detach)(JNIEnv* env, jobject self)
{
    setHandle(env, self, 0);
}
