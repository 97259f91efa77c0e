#!/usr/bin/env python3
# Stand-in for the embedding and LLM servers, all on one port:
#   POST /api/embed                      Ollama's embed call
#   POST /v1/chat/completions            OpenAI chat completions (Ollama without a key, ChatGPT
#                                        with "Authorization: Bearer <key>")
#   POST .../openai/deployments/<d>/chat/completions?api-version=V
#                                        Azure OpenAI (Copilot), header api-key required
#   POST /v1/messages                    Anthropic messages, headers x-api-key and
#                                        anthropic-version required, system prompt in "system"
#
# Start: python3 stubs/llm_server.py <port>   (listens on 127.0.0.1)
#
# Every reply is computed from the request; token counts are the word counts of the texts sent
# (all messages and the system prompt) and of the reply.
#
# Embeddings: the text's words (lower case, stopwords dropped) are hashed into 64 dimensions with
# a sign each, then the vector is normalised. The same text gives the same vector; texts sharing
# words lie near each other.
#
# Chat replies depend on the system prompt:
# - Answering prompt ("Context:" with "--- Context chunk N ---" blocks): the (up to three) context
#   sentences sharing most words with the question, in context order. A question sharing no word
#   with the context is read with the words of the previous user message in the history; when
#   still none matches, a reply saying the context does not cover the question.
# - Planner prompt ("You are a routing agent"): "<think>reason</think>", then one action line and
#   its parameter lines. The question (the last user message) is matched by these wording rules,
#   the first that applies wins:
#     1. it names a tool listed under "Available tools:"  -> TOOL_CALL, FUNCTION: <tool>, one
#        "PARAM: key=value" line per key=value word in the question, END_TOOL_CALL
#     2. it starts with hello / hi / hey / thanks / thank, or asks "who are you" or
#        "what can you do"                                 -> CHITCHAT
#     3. it contains "translate"                           -> TRANSLATE, LANGUAGE: the word after
#        "into" (or "to"), when there is one
#     4. it contains "compare", "difference between" or "vs"/"versus" -> COMPARE, ENTITIES: the
#        parts around "and" / "with" / "vs" / "versus" after the keyword, as A | B
#     5. it contains "summarize", "summarise", "summary" or "overview" -> SUMMARIZE, TOPIC: the
#        words after the keyword (without of/about/the), when there are any
#     6. it starts with write / draft / generate / create / compose -> GENERATE, TASK: the question
#     7. it holds two or more "?"                          -> SEARCH_ITERATIVE, QUERIES: the
#        single questions as q1 | q2 | ...
#     8. it has fewer than two words that are not stopwords -> ASK_CLARIFICATION, QUESTION: asking
#        what about it the user wants to know
#     9. otherwise                                         -> SEARCH_AND_ANSWER
# - Tool-loop and tool-summary prompts ("Tool results"): a final answer made of each tool's
#   result.
# - Query rewrite ("Rewrite the following follow-up question"): the follow-up question followed
#   by the topic words of the history's last user messages that it lacks.
# - Sub-question synthesis ("answers to sub-questions"): the sub-answers joined into one answer.
# - Summarize (a system prompt asking to summarize, as the agent's SUMMARIZE and ingest's summary
#   step send): "Summary:" with the two most central sentences of the text and its key terms.
#   The text is the user message, or the system prompt after its first line when the user
#   message is shorter.
# - Compare ("Compare the following entities"): per "### entity" block its first sentence, then
#   the words the blocks share.
# - Generate ("fulfill this request:"): a numbered draft from the content's sentences.
# - Translate ("Translate the following text into L"): "[L]" followed by the text.
# - Anything else (plain chat, chit-chat): a reply quoting the last user message, the previous
#   user message when there is history, and the system prompt's instruction when there is one.

import hashlib
import json
import math
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DIMENSIONS = 64

STOPWORDS = set("""
a an the and or but if then else of to in on at by for with from into onto over under about as is
are was were be been being am do does did done have has had having it its this that these those
there here what which who whom whose when where why how i me my we our you your he him his she her
they them their not no yes so too very can could would should will shall may might must just also
than any some all each every both either neither more most less such only own same other s t
der die das und oder ein eine einer eines dem den des ist sind war nicht mit von zu im in auf fuer
für wie was wer wo ich du er sie es wir ihr
""".split())

WORD = re.compile(r"\w+", re.UNICODE)


def words(text):
    return WORD.findall(text or "")


def norm(word):
    w = word.lower()
    if len(w) > 3 and w.endswith("s") and not w.endswith("ss"):
        w = w[:-1]
    return w


def content_words(text):
    return [norm(w) for w in words(text) if w.lower() not in STOPWORDS]


def count_words(*texts):
    return sum(len(words(t)) for t in texts)


def sentences(text):
    parts = re.split(r"(?<=[.!?])\s+|\n+", text or "")
    return [p.strip() for p in parts if p.strip() and WORD.search(p)]


# ---------------------------------------------------------------------------- embeddings

def embed(text):
    vec = [0.0] * DIMENSIONS
    for w in content_words(text):
        h = hashlib.md5(w.encode("utf-8")).digest()
        vec[h[0] % DIMENSIONS] += 1.0 if h[1] & 1 else -1.0
    length = math.sqrt(sum(v * v for v in vec))
    if length == 0:
        vec[0], length = 1.0, 1.0
    return [v / length for v in vec]


# ---------------------------------------------------------------------------- chat replies

def answer_from_context(system, history, question):
    context = system.split("\nContext:\n", 1)[1]
    chunks = re.split(r"--- Context chunk \d+ ---\n", context)
    # Overlapping chunks repeat sentences; each is offered once.
    all_sentences = list(dict.fromkeys(s for text in chunks for s in sentences(text)))
    best = []
    # A follow-up that shares no word with the context is read with the previous user message.
    earlier = [c for r, c in history if r == "user"]
    for words_from in [question] + earlier[-1:]:
        asked = set(content_words(words_from))
        scored = [(len(asked & set(content_words(s))), i, s) for i, s in enumerate(all_sentences)]
        best = sorted([x for x in scored if x[0] > 0], key=lambda x: (-x[0], x[1]))[:3]
        if best:
            break
    if not best:
        return "The context does not say anything about: " + question.strip()
    return " ".join(s for _, _, s in sorted(best, key=lambda x: x[1]))


def listed_tools(system):
    if "Available tools:" not in system:
        return []
    section = system.split("Available tools:", 1)[1]
    return re.findall(r"^- ([\w.-]+)\(", section, re.MULTILINE)


def split_entities(text):
    text = re.sub(r"[?.!]+$", "", text.strip())
    parts = re.split(r"\s+(?:and|with|vs\.?|versus)\s+", text, flags=re.IGNORECASE)
    return [p.strip(" ,:") for p in parts if p.strip(" ,:")]


def plan(system, question):
    q = question.strip()
    low = q.lower()
    lw = [w.lower() for w in words(q)]
    first = lw[0] if lw else ""

    for tool in listed_tools(system):
        if re.search(r"(?<![\w-])%s(?![\w-])" % re.escape(tool.lower()), low):
            params = re.findall(r"([A-Za-z][\w-]*)=(\S+)", q)
            lines = ["TOOL_CALL", "FUNCTION: " + tool]
            lines += ["PARAM: %s=%s" % (k, v.rstrip("?.,!")) for k, v in params]
            lines.append("END_TOOL_CALL")
            return "the question names the tool %s" % tool, lines

    if first in ("hello", "hi", "hey", "thanks", "thank") or "who are you" in low or "what can you do" in low:
        return "the question is a greeting or about the assistant", ["CHITCHAT"]

    if "translate" in lw:
        m = re.search(r"\b(?:into|to)\s+(\w+)", q, re.IGNORECASE)
        lines = ["TRANSLATE"] + (["LANGUAGE: " + m.group(1).capitalize()] if m else [])
        return "the question asks for a translation", lines

    m = re.search(r"\b(?:compare|difference between)\s+(.*)", q, re.IGNORECASE)
    if m or "vs" in lw or "versus" in lw:
        entities = split_entities(m.group(1) if m else q)
        return "the question asks for a comparison", ["COMPARE", "ENTITIES: " + " | ".join(entities)]

    m = re.search(r"\b(?:summarize|summarise|summary|overview)\b(.*)", q, re.IGNORECASE)
    if m:
        topic = re.sub(r"^(?:\s*\b(?:of|about|the|on)\b)+", "", m.group(1), flags=re.IGNORECASE)
        topic = re.sub(r"[?.!]+$", "", topic).strip()
        return "the question asks for a summary", ["SUMMARIZE"] + (["TOPIC: " + topic] if topic else [])

    if first in ("write", "draft", "generate", "create", "compose"):
        return "the question asks for something to be written", ["GENERATE", "TASK: " + re.sub(r"[?.!]+$", "", q)]

    if q.count("?") >= 2:
        queries = [p.strip() + "?" for p in q.split("?") if p.strip()]
        return "the question holds %d questions" % len(queries), ["SEARCH_ITERATIVE", "QUERIES: " + " | ".join(queries)]

    if len(content_words(q)) < 2:
        return "the question is too short to search for", [
            "ASK_CLARIFICATION", "QUESTION: What exactly do you want to know about \"%s\"?" % re.sub(r"[?.!]+$", "", q)]

    return "the question asks about the knowledge base", ["SEARCH_AND_ANSWER"]


def planner_reply(system, question):
    reason, lines = plan(system, question)
    return "<think>%s, so %s.</think>\n%s" % (reason, lines[0], "\n".join(lines))


def tool_answer(user):
    results = re.findall(r"^Tool: ([^\n]*)\nResult: (.*?)(?=\n\nTool: |\n\n(?:User question|Question): |\Z)",
                         user, re.MULTILINE | re.DOTALL)
    if not results:
        return "No tool results were given."
    return "\n".join("%s reports: %s" % (tool.strip(), result.strip()) for tool, result in results)


def rewrite_query(user):
    history, _, follow_up = user.rpartition("Follow-up question:")
    follow_up = follow_up.strip()
    have = set(content_words(follow_up))
    topic = []
    user_lines = [l.split(":", 1)[1] for l in history.splitlines() if l.startswith("user:")]
    for line in reversed(user_lines):
        for w in words(line):
            n = norm(w)
            if w.lower() not in STOPWORDS and n not in have and n not in [norm(t) for t in topic]:
                topic.append(w)
        if len(topic) >= 6:
            break
    return (re.sub(r"[?.!]+$", "", follow_up) + " " + " ".join(topic[:6])).strip()


def summarize(text):
    ss = sentences(text)
    if not ss:
        return "Summary: there is nothing to summarize."
    freq = {}
    for w in content_words(text):
        freq[w] = freq.get(w, 0) + 1
    scored = sorted(range(len(ss)), key=lambda i: -sum(freq.get(w, 0) for w in set(content_words(ss[i]))))
    top = [ss[i] for i in sorted(scored[:2])]
    terms = sorted(freq, key=lambda w: (-freq[w], w))[:5]
    return "Summary: " + " ".join(top) + "\nKey terms: " + ", ".join(terms)


def compare(user):
    blocks = re.findall(r"^### ([^\n]*)\n(.*?)(?=^### |\Z)", user, re.MULTILINE | re.DOTALL)
    if not blocks:
        return summarize(user)
    lines = []
    shared = None
    for entity, text in blocks:
        ss = sentences(text)
        lines.append("- %s: %s" % (entity.strip(), ss[0] if ss else "nothing found"))
        cw = set(content_words(text)) - set(content_words(entity))
        shared = cw if shared is None else shared & cw
    lines.append("In common: " + (", ".join(sorted(shared)) if shared else "nothing"))
    return "\n".join(lines)


def generate(request, user):
    ss = sentences(user)
    lines = ["Draft: " + request.strip()]
    lines += ["%d. %s" % (i + 1, s) for i, s in enumerate(ss[:5])]
    return "\n".join(lines)


def plain_reply(system, history, user):
    reply = "You wrote: \"%s\"." % user.strip()
    earlier = [c for r, c in history if r == "user"]
    if earlier:
        reply += " Before that you wrote: \"%s\" (%d earlier messages)." % (earlier[-1].strip(), len(history))
    if system.strip():
        m = re.search(r"mention that (.*?)(?:\.|$)", system)
        ss = sentences(system)
        if m:
            reply += " " + re.sub(r"^you\b", "I", m.group(1)) + "."
        elif ss:
            reply += " Instructions followed: \"%s\"." % ss[0]
    return reply


def reply_for(system, messages):
    """messages: list of (role, content) without the system prompt; the last is the user's."""
    history = messages[:-1]
    user = messages[-1][1] if messages else ""
    if "\nContext:\n" in system and "--- Context chunk" in system:
        return answer_from_context(system, history, user)
    if "You are a routing agent" in system:
        return planner_reply(system, user)
    if "Tool results" in system or "tool results" in system:
        return tool_answer(user)
    if system.startswith("Rewrite the following follow-up question"):
        return rewrite_query(user)
    if "answers to sub-questions" in system:
        answers = re.findall(r"^Answer: (.*?)(?=\n\nSub-question: |\Z)", user, re.MULTILINE | re.DOTALL)
        return " ".join(a.strip() for a in answers) or user.strip()
    if system.startswith("Compare the following entities"):
        return compare(user)
    m = re.search(r"fulfill this request: (.*)", system, re.DOTALL)
    if m:
        return generate(m.group(1), user)
    m = re.search(r"Translate the following text into (.*?)\. ", system)
    if m:
        return "[%s] %s" % (m.group(1), user.strip())
    if re.search(r"summari[sz]e", system, re.IGNORECASE):
        rest = system.split("\n", 1)[1] if "\n" in system else ""
        return summarize(user if count_words(user) >= count_words(rest) else rest)
    return plain_reply(system, history, user)


def text_of(content):
    if isinstance(content, str):
        return content
    if isinstance(content, list):
        return "".join(b.get("text", "") for b in content if isinstance(b, dict))
    return ""


# ---------------------------------------------------------------------------- HTTP

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send_json(self, status, obj):
        data = json.dumps(obj).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def openai_error(self, status, message):
        self.send_json(status, {"error": {"message": message, "type": "invalid_request_error", "code": str(status)}})

    def anthropic_error(self, status, kind, message):
        self.send_json(status, {"type": "error", "error": {"type": kind, "message": message}})

    def do_POST(self):
        url = urlparse(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return self.send_json(400, {"error": "request body is not JSON"})
        if not isinstance(body, dict):
            return self.send_json(400, {"error": "request body must be a JSON object"})
        if url.path == "/api/embed":
            return self.embed(body)
        if url.path.endswith("/chat/completions"):
            return self.chat_completions(url, body)
        if url.path == "/v1/messages":
            return self.messages(body)
        self.openai_error(404, "no such endpoint: POST " + url.path)

    def embed(self, body):
        if not body.get("model"):
            return self.send_json(400, {"error": "model is required"})
        texts = body.get("input")
        if isinstance(texts, str):
            texts = [texts]
        if not isinstance(texts, list) or not all(isinstance(t, str) for t in texts):
            return self.send_json(400, {"error": "input must be a string or a list of strings"})
        self.send_json(200, {"model": body["model"], "embeddings": [embed(t) for t in texts],
                             "prompt_eval_count": count_words(*texts)})

    def chat_completions(self, url, body):
        if "/openai/deployments/" in url.path:
            if not (self.headers.get("api-key") or "").strip():
                return self.openai_error(401, "Access denied due to missing or invalid api-key header")
            version = parse_qs(url.query).get("api-version")
            if not version:
                return self.openai_error(400, "Missing required query parameter: api-version")
            if not re.fullmatch(r"\d{4}-\d{2}-\d{2}(-preview)?", version[0]):
                return self.openai_error(400, "Unsupported api-version '%s'" % version[0])
        else:
            auth = self.headers.get("Authorization")
            if auth is not None and not re.fullmatch(r"Bearer \S+", auth.strip()):
                return self.openai_error(401, "Incorrect API key provided in Authorization header")
        if not body.get("model"):
            return self.openai_error(400, "model is required")
        msgs = body.get("messages")
        if not isinstance(msgs, list) or not msgs:
            return self.openai_error(400, "messages must be a non-empty list")
        system = ""
        rest = []
        for m in msgs:
            role, content = m.get("role"), text_of(m.get("content"))
            if role not in ("system", "user", "assistant"):
                return self.openai_error(400, "unknown message role: %s" % role)
            if role == "system":
                system += content
            else:
                rest.append((role, content))
        if not rest or rest[-1][0] != "user":
            return self.openai_error(400, "the last message must come from the user")
        text = reply_for(system, rest)
        prompt = count_words(system, *[c for _, c in rest])
        completion = count_words(text)
        self.send_json(200, {
            "id": "chatcmpl-%d" % time.time_ns(), "object": "chat.completion", "created": int(time.time()),
            "model": body["model"],
            "choices": [{"index": 0, "message": {"role": "assistant", "content": text}, "finish_reason": "stop"}],
            "usage": {"prompt_tokens": prompt, "completion_tokens": completion,
                      "total_tokens": prompt + completion}})

    def messages(self, body):
        if not (self.headers.get("x-api-key") or "").strip():
            return self.anthropic_error(401, "authentication_error", "x-api-key header is required")
        if not self.headers.get("anthropic-version"):
            return self.anthropic_error(400, "invalid_request_error", "anthropic-version: header is required")
        for field in ("model", "max_tokens", "messages"):
            if field not in body:
                return self.anthropic_error(400, "invalid_request_error", "%s: Field required" % field)
        msgs = body["messages"]
        rest = []
        for m in msgs if isinstance(msgs, list) else []:
            role, content = m.get("role"), text_of(m.get("content"))
            if role not in ("user", "assistant"):
                return self.anthropic_error(400, "invalid_request_error",
                                            "messages: Unexpected role \"%s\". Use the top-level system "
                                            "parameter for a system prompt" % role)
            if not content:
                return self.anthropic_error(400, "invalid_request_error", "messages: text content blocks must be non-empty")
            rest.append((role, content))
        if not rest or rest[-1][0] != "user":
            return self.anthropic_error(400, "invalid_request_error", "messages: the last message must come from the user")
        system = text_of(body.get("system", ""))
        text = reply_for(system, rest)
        self.send_json(200, {
            "id": "msg_%d" % time.time_ns(), "type": "message", "role": "assistant", "model": body["model"],
            "content": [{"type": "text", "text": text}], "stop_reason": "end_turn",
            "usage": {"input_tokens": count_words(system, *[c for _, c in rest]),
                      "output_tokens": count_words(text)}})

    def log_message(self, fmt, *args):
        sys.stderr.write("llm_server: " + (fmt % args) + "\n")


if __name__ == "__main__":
    port = int(sys.argv[1])
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
