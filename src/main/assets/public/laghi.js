// Schede dei laghi.
const LAGHI = {
  verde: {
    nome: "Lago Verde",
    provincia: "Brescia"
  },
  azzurro: {
    nome: "Lago Azzurro",
    provincia: "Bergamo"
  }
};
