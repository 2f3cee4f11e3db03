# Stand-in for the panel's DNS server (config networkDns): a UDP DNS server answering A queries
# from data["dns"]["records"] (name -> IPv4), NXDOMAIN for other names.
import socket
import struct
import threading


def read_name(packet, offset):
    """(lower-case dotted name, offset after the name); follows compression pointers."""
    labels, end, jumps = [], None, 0
    while True:
        length = packet[offset]
        if length & 0xC0 == 0xC0:
            if jumps > 10:
                raise ValueError("pointer loop")
            end = offset + 2 if end is None else end
            offset, jumps = struct.unpack(">H", packet[offset:offset + 2])[0] & 0x3FFF, jumps + 1
        elif length:
            labels.append(packet[offset + 1:offset + 1 + length].decode("ascii", "replace"))
            offset += 1 + length
        else:
            return ".".join(labels).lower(), (offset + 1 if end is None else end)


def answer(packet, records, ttl):
    """The response bytes for one query packet, or None to drop it."""
    if len(packet) < 12:
        return None
    qid, flags, qdcount = struct.unpack(">HHH", packet[:6])
    if flags & 0x8000:  # a response, not a query
        return None
    opcode, rd = flags & 0x7800, flags & 0x0100

    def reply(rcode, question=b"", answers=b""):
        head = struct.pack(">HHHHHH", qid, 0x8000 | opcode | 0x0400 | rd | 0x0080 | rcode,
                           1 if question else 0, 1 if answers else 0, 0, 0)
        return head + question + answers

    if opcode:
        return reply(4)  # NOTIMP
    try:
        if qdcount < 1:
            raise ValueError("no question")
        name, end = read_name(packet, 12)
        qtype, qclass = struct.unpack(">HH", packet[end:end + 4])
    except (IndexError, ValueError, struct.error):
        return reply(1)  # FORMERR
    question = packet[12:end + 4]
    address = records.get(name.rstrip("."))
    if address is None:
        return reply(3, question)  # NXDOMAIN
    if qtype not in (1, 255) or qclass not in (1, 255):
        return reply(0, question)  # name exists, no record of that type
    record = struct.pack(">HHHIH", 0xC00C, 1, 1, ttl, 4) + socket.inet_aton(address)
    return reply(0, question, record)


def serve(store, host, port):
    """Binds now (errors surface to the caller) and answers in a daemon thread."""
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind((host, port))

    def loop():
        while True:
            packet, client = sock.recvfrom(4096)
            try:
                dns = store.load().get("dns") or {}
                records = {k.lower().rstrip("."): v for k, v in (dns.get("records") or {}).items()}
                response = answer(packet, records, int(dns.get("ttl", 60)))
                if response:
                    sock.sendto(response, client)
            except Exception:  # one bad packet or a half-written data file must not stop the server
                continue

    threading.Thread(target=loop, name="dns", daemon=True).start()
    return sock
